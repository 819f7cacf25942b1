/*
 * Persist decorator that forwards each event, then, for pageviews, captures the tracked window's
 * decor view and queues it to the visualizer client.
 */
package com.briravik.android.eventdef;

import android.view.Window;

import com.briravik.android.core.Persist;
import com.briravik.android.internal.EventProtos;

public class PageviewScreenshotterPersist implements Persist {

    private final HeapEVClient evClient;
    private final CanvasScreenshotter screenshotter;
    private final WindowCallbackTouchTracker touchTracker;
    private final Persist next;

    public PageviewScreenshotterPersist(HeapEVClient evClient, CanvasScreenshotter screenshotter,
            WindowCallbackTouchTracker touchTracker, Persist next) {
        this.evClient = evClient;
        this.screenshotter = screenshotter;
        this.touchTracker = touchTracker;
        this.next = next;
    }

    @Override
    public void persist(EventProtos.Event event) {
        next.persist(event);
        Window window = touchTracker.getCurrentWindow();
        // The window is weakly held and may be gone; the checks come first because drawing and PNG
        // encoding run on the calling thread, and only the send is queued.
        if (event.hasPageview() && window != null && evClient.canSendScreenshot()) {
            evClient.sendScreenshot(screenshotter.screenshot(window.getDecorView()));
        }
    }
}
