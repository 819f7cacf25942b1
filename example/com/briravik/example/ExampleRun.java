/*
 * Drives ExampleActivity in a Robolectric test: it passes a local CollectionServer to
 * BuildConfig.pointAt, creates the application lazily, clicks the activity's button and advances
 * the clock, then prints what the server's await returns for two request paths before stopping it.
 */
package com.briravik.example;

import android.view.ViewGroup;

import com.briravik.android.BuildConfig;
import com.briravik.android.internal.HeapImpl;
import com.briravik.stubs.CollectionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

// Runs the example app under Robolectric against the stand-in server; prints what it received.
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        CollectionServer server = new CollectionServer();
        BuildConfig.pointAt(server);
        // No build-time instrumentor ran.
        HeapImpl.skipInstrumentorChecks = true;
        // The application is created here, after pointAt and the flag are set, because lazy
        // loading holds it back until first asked for, so its onCreate and HeapImpl.init see both.
        RuntimeEnvironment.getApplication();
        ViewGroup content = Robolectric.buildActivity(ExampleActivity.class).setup().get()
                .findViewById(android.R.id.content);
        // The button is the content view's only child, since ExampleActivity sets it with
        // setContentView.
        content.getChildAt(0).performClick();
        // The first upload waits out the minimum interval.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        System.out.println(server.await("/add_user_properties", 1));
        System.out.println(server.await("/track", 1));
        server.stop();
    }
}
