package com.briravik.android;

import com.briravik.stubs.CollectionServer;

// The app's BuildConfig in tests and the example.
public class BuildConfig {
    public static String heap_endpoint_track;
    public static String heap_endpoint_identify;
    public static String heap_endpoint_adduserproperties;
    public static String heap_endpoint_eventdef;
    public static String heap_endpoint_telemetry;
    public static String heap_config_batchsize;

    public static void pointAt(CollectionServer server) {
        heap_endpoint_track = server.url("/track");
        heap_endpoint_identify = server.url("/identify");
        heap_endpoint_adduserproperties = server.url("/add_user_properties");
        heap_endpoint_eventdef = server.url("/ev");
        heap_endpoint_telemetry = server.url("/telemetry");
    }
}
