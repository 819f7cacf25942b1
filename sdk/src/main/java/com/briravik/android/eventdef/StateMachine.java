/*
 * Pairing state, moved from UNPAIRED to PAIRING by startPairing and to PAIRED or back to UNPAIRED
 * by the answers; those transitions also set or clear the tracker's session id.
 */
package com.briravik.android.eventdef;

import android.os.BatteryManager;
import android.os.PowerManager;

public class StateMachine {

    public enum State {
        UNPAIRED,
        PAIRING,
        PAIRED
    }

    private final PairingSessionTracker tracker;
    private final PowerManager powerManager;
    private final BatteryManager batteryManager;
    private State state = State.UNPAIRED;

    public StateMachine(PairingSessionTracker tracker, PowerManager powerManager,
            BatteryManager batteryManager) {
        this.tracker = tracker;
        this.powerManager = powerManager;
        this.batteryManager = batteryManager;
    }

    public PairingSessionTracker getTracker() {
        return tracker;
    }

    public synchronized State getState() {
        return state;
    }

    public synchronized boolean startPairing() {
        // Returns false from PAIRING or PAIRED, so only one start request can be in flight.
        if (state != State.UNPAIRED) {
            return false;
        }
        state = State.PAIRING;
        return true;
    }

    public synchronized void paired(String sessionId) {
        tracker.setSessionId(sessionId);
        state = State.PAIRED;
    }

    public synchronized void unpaired() {
        tracker.setSessionId("");
        state = State.UNPAIRED;
    }

    public boolean canTakeScreenshot() {
        // Screenshots need an interactive screen and either power saving off or the battery
        // charging; power saving on while unplugged gives false.
        return powerManager.isInteractive()
                && (!powerManager.isPowerSaveMode() || batteryManager.isCharging());
    }
}
