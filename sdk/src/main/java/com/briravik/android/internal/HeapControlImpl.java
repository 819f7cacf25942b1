/*
 * Singleton HeapControl that reads the bailed state from HeapBailer and keeps init completion in a
 * volatile flag, visible across threads; reset clears only that flag.
 */
package com.briravik.android.internal;

import com.briravik.android.core.HeapBailer;

public enum HeapControlImpl implements HeapControl {
    INSTANCE;

    private volatile boolean initComplete = false;

    @Override
    public boolean hasBailed() {
        return HeapBailer.hasBailed();
    }

    @Override
    public boolean isInitComplete() {
        return initComplete;
    }

    @Override
    public void markInitComplete() {
        initComplete = true;
    }

    @Override
    public void reset() {
        initComplete = false;
    }
}
