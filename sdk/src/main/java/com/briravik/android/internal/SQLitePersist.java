/*
 * Stores each event's bytes in EventDB, then asks HandlerNetDispatch to schedule an upload;
 * inserting first means that upload finds the event.
 */
package com.briravik.android.internal;

import com.briravik.android.core.Persist;

public class SQLitePersist implements Persist {

    private final EventDB eventDb;
    private final HandlerNetDispatch dispatch;

    public SQLitePersist(EventDB eventDb, HandlerNetDispatch dispatch) {
        this.eventDb = eventDb;
        this.dispatch = dispatch;
    }

    @Override
    public void persist(EventProtos.Event event) {
        eventDb.insert(event.toByteArray());
        dispatch.schedule();
    }
}
