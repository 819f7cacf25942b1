/*
 * Persist decorator that passes each event to the next Persist first and then queues it for the
 * event visualizer, which sends it only while paired.
 */
package com.briravik.android.eventdef;

import com.briravik.android.core.Persist;
import com.briravik.android.internal.EventProtos;

public class HeapEVPersist implements Persist {

    private final HeapEVClient evClient;
    private final Persist next;

    public HeapEVPersist(HeapEVClient evClient, Persist next) {
        this.evClient = evClient;
        this.next = next;
    }

    @Override
    public void persist(EventProtos.Event event) {
        next.persist(event);
        evClient.sendEvent(event);
    }
}
