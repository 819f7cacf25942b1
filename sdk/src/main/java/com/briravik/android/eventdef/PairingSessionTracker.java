/*
 * Builds the common part of every visualizer request: environment id, current pairing session id
 * and device info.
 */
package com.briravik.android.eventdef;

import android.content.Context;

import com.briravik.android.internal.EventProtos;

public class PairingSessionTracker {

    private final String envId;
    private final EventProtos.DeviceInfo deviceInfo;
    /**
     * Empty while unpaired; StateMachine sets it, and volatile makes the new value seen by
     * whichever thread builds the next request.
     */
    private volatile String sessionId = "";

    public PairingSessionTracker(String envId, EventProtos.DeviceInfo deviceInfo,
            Context context) {
        this.envId = envId;
        this.deviceInfo = deviceInfo;
    }

    public EVRequest.Builder newRequest() {
        return EVRequest.newBuilder().setEnvId(envId).setSessionId(sessionId)
                .setDevice(deviceInfo);
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
