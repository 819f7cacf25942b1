/*
 * One-method sink for finished events; the implementations here wrap and forward to a next
 * Persist.
 */
package com.briravik.android.core;

import com.briravik.android.internal.EventProtos;

public interface Persist {
    void persist(EventProtos.Event event);
}
