package com.briravik.android;

/**
 * The app's BuildConfig in tests, whose fields point HeapImpl at the stand-in server.
 */
public class BuildConfig {
    public static String heap_endpoint_track;
    public static String heap_endpoint_identify;
    public static String heap_endpoint_adduserproperties;
    public static String heap_endpoint_eventdef;
    public static String heap_endpoint_telemetry;
    public static String heap_config_batchsize;
}
