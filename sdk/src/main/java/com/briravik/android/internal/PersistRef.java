/*
 * Persist whose target can be cleared, after which events are dropped silently; the volatile
 * target is read once, so a clear cannot land between the check and the call.
 */
package com.briravik.android.internal;

import com.briravik.android.core.Persist;

public class PersistRef implements Persist {

    private volatile Persist target;

    public PersistRef(Persist target) {
        this.target = target;
    }

    public void clear() {
        target = null;
    }

    @Override
    public void persist(EventProtos.Event event) {
        Persist current = target;
        if (current != null) {
            current.persist(event);
        }
    }
}
