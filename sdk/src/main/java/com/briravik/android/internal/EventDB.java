/*
 * Keeps serialized events in one SQLite table so they survive until they are uploaded. insert
 * appends a row, and nextBatch reads the oldest rows in id order, up to batchSize of them. Once
 * that batch is sent, deleteUpTo removes every row whose id is at or below a given id.
 */
package com.briravik.android.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventDB extends SQLiteOpenHelper {

    private static final String TAG = "Heap";

    private final boolean isDebug;
    /**
     * Volatile, so a size set on one thread is used by the next nextBatch query on another.
     */
    private volatile long batchSize = 100;

    public EventDB(Context context, boolean isDebug) {
        super(context, "heap_events.db", null, 1);
        this.isDebug = isDebug;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reused, which deleteUpTo relies on to drop only
        // rows already read.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void setBatchSize(long batchSize) {
        this.batchSize = batchSize;
    }

    public void insert(byte[] event) {
        ContentValues values = new ContentValues();
        values.put("data", event);
        long id = getWritableDatabase().insert("events", null, values);
        if (isDebug) {
            Log.d(TAG, "Stored event " + id);
        }
    }

    // The oldest stored events, at most the batch size.
    public Map<Long, byte[]> nextBatch() {
        Map<Long, byte[]> batch = new LinkedHashMap<>();
        try (Cursor cursor = getReadableDatabase().query("events", new String[] {"id", "data"},
                null, null, null, null, "id", String.valueOf(batchSize))) {
            while (cursor.moveToNext()) {
                // LinkedHashMap keeps the ascending id order, so the last key iterated is the
                // highest id in the batch.
                batch.put(cursor.getLong(0), cursor.getBlob(1));
            }
        }
        return batch;
    }

    public void deleteUpTo(long lastId) {
        getWritableDatabase().delete("events", "id <= ?", new String[] {String.valueOf(lastId)});
    }
}
