/*
 * Decorator Persist that logs each event at debug level under the Heap tag, then passes it
 * unchanged to the next Persist.
 */
package com.briravik.android.internal;

import android.util.Log;

import com.briravik.android.core.Persist;

public class LoggingPersist implements Persist {

    private static final String TAG = "Heap";

    private final Persist next;

    public LoggingPersist(Persist next) {
        this.next = next;
    }

    @Override
    public void persist(EventProtos.Event event) {
        Log.d(TAG, "Event: " + event);
        next.persist(event);
    }
}
