/*
 * Reads Android system properties through reflection on the hidden android.os.SystemProperties
 * class, and any failure returns the default. getBoolean returns the default for a missing key;
 * otherwise it returns true only for "true" in any letter case, so "1" is false.
 */
package com.briravik.android.internal;

public final class SystemProperties {

    private SystemProperties() {
    }

    public static String get(String key, String default_) {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, key, default_);
        } catch (Exception e) {
            return default_;
        }
    }

    public static boolean getBoolean(String key, boolean default_) {
        String value = get(key, null);
        return value == null ? default_ : Boolean.parseBoolean(value);
    }
}
