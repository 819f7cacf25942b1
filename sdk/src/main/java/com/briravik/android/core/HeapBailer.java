/*
 * A global one-shot shutdown switch: the first bail call clears the registered PersistRef and
 * hands the cause to the registered callback, and later calls do nothing until reset.
 */
package com.briravik.android.core;

import com.briravik.android.internal.PersistRef;

public final class HeapBailer {

    public interface OnBailCallback {
        void onBail(Throwable cause);
    }

    private static volatile boolean bailed = false;
    private static volatile PersistRef persist;
    private static volatile OnBailCallback onBailCallback;

    private HeapBailer() {
    }

    public static void bail(Throwable cause) {
        // Only the check-and-set is locked, so concurrent callers agree on a single winner while
        // the clear and the callback run outside the lock.
        synchronized (HeapBailer.class) {
            if (bailed) {
                return;
            }
            bailed = true;
        }
        PersistRef ref = persist;
        if (ref != null) {
            ref.clear();
        }
        OnBailCallback callback = onBailCallback;
        if (callback != null) {
            callback.onBail(cause);
        }
    }

    public static boolean hasBailed() {
        return bailed;
    }

    /**
     * Clears only the flag; the registered persist and callback stay in place.
     */
    public static void reset() {
        bailed = false;
    }

    public static void setPersist(PersistRef persistRef) {
        persist = persistRef;
    }

    public static void setOnBailCallback(OnBailCallback callback) {
        onBailCallback = callback;
    }
}
