/*
 * Returns the display metrics of the given context's resources, which DeviceInfoManager reads for
 * screen size and density.
 */
package com.briravik.android.internal;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayMetricsWrapperImpl {

    public DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
