package com.briravik.android.core;

import com.briravik.android.internal.EventProtos;

/**
 * One link of the chain that stores, and may also forward, each new event.
 */
public interface Persist {
    void persist(EventProtos.Event event);
}
