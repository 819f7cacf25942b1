/*
 * Reports whether the SDK has bailed and tracks whether its init has finished.
 */
package com.briravik.android.internal;

public interface HeapControl {
    boolean hasBailed();

    boolean isInitComplete();

    void markInitComplete();

    void reset();
}
