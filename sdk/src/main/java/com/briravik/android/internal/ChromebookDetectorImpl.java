package com.briravik.android.internal;

import android.content.Context;

public class ChromebookDetectorImpl {

    /**
     * Whether the app runs on Chrome OS, through ARC.
     */
    public boolean isChromebook(Context context) {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc");
    }
}
