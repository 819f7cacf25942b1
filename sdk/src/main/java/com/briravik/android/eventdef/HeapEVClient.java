/*
 * Client for the pairing and event-visualizer exchange: the touch listener and the public methods
 * queue work on one background thread, where StateMachine is checked and moved and requests go out
 * through the given sender. Starting pairing sends a start request and moves to PAIRED only when
 * the answer says paired, while any answer saying unpaired drops back to UNPAIRED. Events and
 * screenshots go out only while PAIRED and are dropped otherwise.
 */
package com.briravik.android.eventdef;

import android.app.Application;
import android.util.Log;
import android.view.MotionEvent;

import com.briravik.__shaded__.com.google.protobuf.ByteString;
import com.briravik.android.core.HeapException;
import com.briravik.android.core.HeapThreadFactory;
import com.briravik.android.core.ProtobufRequestSender;
import com.briravik.android.internal.EventProtos;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Requests go out one at a time, in call order; each checks the pairing state in its turn.
public class HeapEVClient {

    private static final String TAG = "Heap";

    private final ProtobufRequestSender<EVRequest, EVResponse> sender;
    private final WindowCallbackTouchTracker touchTracker;
    private final StateMachine stateMachine;
    private final boolean isDebug;
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(new HeapThreadFactory());
    /**
     * Volatile because disableDefaultKonami is called from app code while touches read it on the
     * UI thread.
     */
    private volatile boolean konamiEnabled = true;

    private HeapEVClient(ProtobufRequestSender<EVRequest, EVResponse> sender,
            WindowCallbackTouchTracker touchTracker, StateMachine stateMachine, boolean isDebug) {
        this.sender = sender;
        this.touchTracker = touchTracker;
        this.stateMachine = stateMachine;
        this.isDebug = isDebug;
    }

    public static HeapEVClient create(Application app,
            ProtobufRequestSender<EVRequest, EVResponse> sender, CanvasScreenshotter screenshotter,
            WindowCallbackTouchTracker touchTracker, StateMachine stateMachine, boolean isDebug) {
        HeapEVClient client = new HeapEVClient(sender, touchTracker, stateMachine, isDebug);
        // The tracker holds a single listener, so creating a second client replaces the first
        // one's touch hook.
        touchTracker.setTouchListener(client::onTouch);
        return client;
    }

    // The default pairing gesture: a touch with three or more fingers.
    private void onTouch(MotionEvent event) {
        // Every touch event of a gesture arrives here, so a three-finger gesture calls
        // startPairing many times; StateMachine.startPairing lets only the first, from UNPAIRED,
        // send.
        if (konamiEnabled && event.getPointerCount() >= 3) {
            startPairing();
        }
    }

    public void startPairing() {
        executor.execute(() -> {
            if (stateMachine.startPairing()) {
                send(stateMachine.getTracker().newRequest()
                        .setStart(EVRequest.Start.getDefaultInstance()).build());
            }
        });
    }

    public void stopPairing() {
        executor.execute(() -> {
            if (stateMachine.getState() == StateMachine.State.PAIRED) {
                // The stop request is built before unpaired, which clears the session id, so it
                // still carries the current session.
                EVRequest stop = stateMachine.getTracker().newRequest()
                        .setStop(EVRequest.Stop.getDefaultInstance()).build();
                stateMachine.unpaired();
                send(stop);
            }
        });
    }

    public void disableDefaultKonami() {
        konamiEnabled = false;
    }

    public boolean canSendScreenshot() {
        return stateMachine.getState() == StateMachine.State.PAIRED
                && stateMachine.canTakeScreenshot();
    }

    public void sendEvent(EventProtos.Event event) {
        executor.execute(() -> sendWhilePaired(
                stateMachine.getTracker().newRequest().setEvent(event)));
    }

    public void sendScreenshot(byte[] png) {
        executor.execute(() -> sendWhilePaired(
                stateMachine.getTracker().newRequest().setScreenshot(ByteString.copyFrom(png))));
    }

    public void close() {
        // A second close returns here; the stop task is queued before shutdown, which still runs
        // tasks already queued, so it goes out.
        if (executor.isShutdown()) {
            return;
        }
        touchTracker.setTouchListener(null);
        stopPairing();
        executor.shutdown();
    }

    private void sendWhilePaired(EVRequest.Builder request) {
        if (stateMachine.getState() == StateMachine.State.PAIRED) {
            send(request.build());
        }
    }

    private void send(EVRequest request) {
        try {
            EVResponse response = sender.send(request, EVResponse.parser());
            if (isDebug) {
                Log.d(TAG, "Event visualizer answered " + response);
            }
            // Any reply saying not paired ends pairing, whatever the request was; a paired reply
            // changes state only for a start request, taking its session id.
            if (!response.getPaired()) {
                stateMachine.unpaired();
            } else if (request.hasStart()) {
                stateMachine.paired(response.getSessionId());
            }
        } catch (HeapException e) {
            Log.w(TAG, "Event visualizer request failed: " + e);
            // A failed start would otherwise leave the state at PAIRING, where startPairing
            // refuses and nothing is sent; failed event sends keep the state.
            if (request.hasStart()) {
                stateMachine.unpaired();
            }
        }
    }
}
