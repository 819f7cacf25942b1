/*
 * Calls HeapImpl.init with the application and a fixed id string once the application is created,
 * before any activity runs.
 */
package com.briravik.example;

import android.app.Application;

import com.briravik.android.internal.HeapImpl;

public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        HeapImpl.init(this, "1234");
    }
}
