/*
 * Logs unexpected throwables at error level, with their stack trace, under the "Heap" tag; nothing
 * is rethrown.
 */
package com.briravik.android.core;

import android.util.Log;

public final class HeapAssert {

    private static final String TAG = "Heap";

    private HeapAssert() {
    }

    public static void fail(Throwable t) {
        Log.e(TAG, "Unexpected failure in Heap", t);
    }
}
