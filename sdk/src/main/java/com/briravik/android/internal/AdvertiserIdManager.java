/*
 * Looks up the advertising id on a daemon thread at construction when capture is on, and keeps it
 * unless the user limited ad tracking; it stays null otherwise or until the lookup finishes.
 */
package com.briravik.android.internal;

import android.app.Application;
import android.util.Log;

import com.briravik.android.core.HeapThreadFactory;

// The Play services client is found by reflection, so that apps without it still work.
public class AdvertiserIdManager {

    private static final String TAG = "Heap";

    private volatile String advertiserId;

    public AdvertiserIdManager(final Application app, boolean capture) {
        if (!capture) {
            return;
        }
        new HeapThreadFactory().newThread(() -> {
            try {
                // The static lookup is invoked with a null receiver; LinkageError is caught too,
                // so a missing or mismatched class only logs.
                Object info = Class.forName(
                        "com.google.android.gms.ads.identifier.AdvertisingIdClient")
                        .getMethod("getAdvertisingIdInfo", android.content.Context.class)
                        .invoke(null, app);
                if (!(Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info)) {
                    advertiserId = (String) info.getClass().getMethod("getId").invoke(info);
                }
            } catch (Exception | LinkageError e) {
                Log.i(TAG, "No advertising id: " + e);
            }
        }).start();
    }

    public String getAdvertiserId() {
        return advertiserId;
    }
}
