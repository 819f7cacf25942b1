/*
 * A one-button activity that hands each click on its button to HeapInternal and then calls
 * HeapImpl.track with the event name "Bought" and one property, and tells HeapInternal when it
 * starts and resumes.
 */
package com.briravik.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.briravik.android.internal.HeapImpl;
import com.briravik.android.internal.HeapInternal;

import java.util.Collections;

// The HeapInternal calls are the ones that the build-time instrumentor adds.
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setText("Buy");
        // Runs on each tap; viewClicked gets the tapped view first, then the track call follows
        // with a one-entry property map.
        button.setOnClickListener(view -> {
            HeapInternal.viewClicked(view);
            HeapImpl.track("Bought", Collections.singletonMap("plan", "pro"));
        });
        setContentView(button);
    }

    @Override
    protected void onStart() {
        super.onStart();
        HeapInternal.activityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HeapInternal.activityResumed(this);
    }
}
