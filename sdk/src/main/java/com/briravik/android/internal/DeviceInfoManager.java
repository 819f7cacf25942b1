/*
 * Builds a DeviceInfo message afresh on each getDeviceInfo call, with nothing cached. Model,
 * manufacturer and OS release come from Build, the platform string from ChromebookDetectorImpl,
 * and screen size and density from DisplayMetricsWrapperImpl. The Android id and the advertiser id
 * are added only when present. Every collaborator comes in through the constructor.
 */
package com.briravik.android.internal;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

public class DeviceInfoManager {

    private final Application app;
    private final ChromebookDetectorImpl chromebookDetector;
    private final DisplayMetricsWrapperImpl displayMetricsWrapper;
    private final AdvertiserIdManager advertiserIdManager;
    private final GradleBooleanConfigValue androidIdCaptureEnabled;

    public DeviceInfoManager(Application app, ChromebookDetectorImpl chromebookDetector,
            DisplayMetricsWrapperImpl displayMetricsWrapper,
            AdvertiserIdManager advertiserIdManager,
            GradleBooleanConfigValue androidIdCaptureEnabled) {
        this.app = app;
        this.chromebookDetector = chromebookDetector;
        this.displayMetricsWrapper = displayMetricsWrapper;
        this.advertiserIdManager = advertiserIdManager;
        this.androidIdCaptureEnabled = androidIdCaptureEnabled;
    }

    public EventProtos.DeviceInfo getDeviceInfo() {
        // Metrics come from the application's resources, so width and height are in pixels.
        DisplayMetrics metrics = displayMetricsWrapper.getDisplayMetrics(app);
        EventProtos.DeviceInfo.Builder info = EventProtos.DeviceInfo.newBuilder()
                .setModel(Build.MODEL)
                .setManufacturer(Build.MANUFACTURER)
                .setOsVersion(Build.VERSION.RELEASE)
                .setPlatform(chromebookDetector.isChromebook(app) ? "Chrome OS" : "Android")
                .setScreenWidth(metrics.widthPixels)
                .setScreenHeight(metrics.heightPixels)
                .setDensity(metrics.density);
        // The Android id goes only to apps that turned its capture on; UNSET leaves it out.
        if (androidIdCaptureEnabled == GradleBooleanConfigValue.TRUE) {
            String androidId = Settings.Secure.getString(app.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Settings.Secure.getString can return null; the field is then left unset, since a
            // protobuf builder setter rejects null.
            if (androidId != null) {
                info.setAndroidId(androidId);
            }
        }
        String advertiserId = advertiserIdManager.getAdvertiserId();
        // A null advertiser id likewise leaves the field unset.
        if (advertiserId != null) {
            info.setAdvertiserId(advertiserId);
        }
        return info.build();
    }
}
