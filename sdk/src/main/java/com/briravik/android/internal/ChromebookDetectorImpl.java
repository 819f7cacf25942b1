/*
 * Reports a Chromebook when the package manager lists the "org.chromium.arc" system feature.
 */
package com.briravik.android.internal;

import android.content.Context;

public class ChromebookDetectorImpl {

    public boolean isChromebook(Context context) {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc");
    }
}
