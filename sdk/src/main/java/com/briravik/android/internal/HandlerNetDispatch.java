/*
 * Uploads stored events on a Handler's thread, one batch per run, with runs at least minInterval
 * milliseconds apart. schedule posts at most one pending upload at a time. upload parses the
 * oldest stored batch into an EventBatch and sends it, and it deletes those rows only after the
 * send succeeds. Each run reschedules itself, so the table drains one batch per interval, and runs
 * stop once it is empty.
 */
package com.briravik.android.internal;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.briravik.__shaded__.com.google.protobuf.Empty;
import com.briravik.__shaded__.com.google.protobuf.InvalidProtocolBufferException;
import com.briravik.android.core.HeapException;
import com.briravik.android.core.ProtobufRequestSender;

import java.util.Map;

// A failed batch stays stored and goes with the next upload.
public class HandlerNetDispatch {

    private static final String TAG = "Heap";

    private final Handler handler;
    private final EventDB eventDb;
    private final ProtobufRequestSender<EventProtos.EventBatch, Empty> sender;
    private volatile long minInterval = 15000;
    private long lastUpload = 0;
    private boolean scheduled = false;

    private final Runnable upload = this::upload;

    public HandlerNetDispatch(Handler handler, EventDB eventDb,
            ProtobufRequestSender<EventProtos.EventBatch, Empty> sender) {
        this.handler = handler;
        this.eventDb = eventDb;
        this.sender = sender;
    }

    public void setMinInterval(long minInterval) {
        this.minInterval = minInterval;
    }

    public synchronized void schedule() {
        if (!scheduled) {
            scheduled = true;
            // Example: last run at 10000 ms, interval 15000, now 12000, so the upload runs at
            // 25000; if now were 30000 it would run at once.
            handler.postAtTime(upload, Math.max(lastUpload + minInterval,
                    SystemClock.uptimeMillis()));
        }
    }

    private void upload() {
        synchronized (this) {
            // Cleared before the batch is read, so an event persisted during this run can schedule
            // the next one.
            scheduled = false;
            lastUpload = SystemClock.uptimeMillis();
        }
        Map<Long, byte[]> batch = eventDb.nextBatch();
        if (batch.isEmpty()) {
            return;
        }
        EventProtos.EventBatch.Builder events = EventProtos.EventBatch.newBuilder();
        long lastId = 0;
        try {
            for (Map.Entry<Long, byte[]> entry : batch.entrySet()) {
                events.addEvents(EventProtos.Event.parseFrom(entry.getValue()));
                lastId = entry.getKey();
            }
            sender.send(events.build(), Empty.parser());
        } catch (HeapException | InvalidProtocolBufferException e) {
            Log.w(TAG, "Failed to upload events, retrying later: " + e);
            schedule();
            return;
        }
        // Rows inserted after nextBatch have higher ids, so they are kept for a later run.
        eventDb.deleteUpTo(lastId);
        // Events beyond this batch, if any, go next.
        schedule();
    }
}
