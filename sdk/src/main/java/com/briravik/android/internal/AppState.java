/*
 * Holds the state that every new event is stamped with, namely environment, user, session, current
 * activity and shared event properties, and builds events from it. Users and identities live in
 * SharedPreferences under keys per environment, so switching environment switches user. As a
 * MessageSubscriber it turns activity and fragment transitions into pageviews handed to the
 * PersistRef and starts a new session after a long background stay. Requests passed to
 * sendInBackground run on one daemon thread in call order.
 */
package com.briravik.android.internal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.briravik.__shaded__.com.google.protobuf.Empty;
import com.briravik.__shaded__.com.google.protobuf.MessageLite;
import com.briravik.android.core.HeapException;
import com.briravik.android.core.HeapThreadFactory;
import com.briravik.android.core.MessagePayload;
import com.briravik.android.core.MessageSubscriber;
import com.briravik.android.core.ProtobufRequestSender;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The state that new events are stamped with. Users are kept per environment.
public class AppState implements MessageSubscriber {

    private static final String TAG = "Heap";
    // A return to the foreground after this long in the background starts a new session.
    private static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000;

    private final Application app;
    private final IdGenerator idGenerator;
    private final PersistRef persist;
    private final DeviceInfoManager deviceInfoManager;
    private final FragmentState fragmentState;
    private final boolean disableTextCapture;
    private final SharedPreferences prefs;
    /**
     * Guarded by its own monitor rather than this, so property edits and identity changes do not
     * wait on each other.
     */
    private final Map<String, String> eventProperties = new HashMap<>();
    private final ExecutorService sends = Executors.newSingleThreadExecutor(new HeapThreadFactory());

    private String envId;
    private long userId;
    private String identity;
    /**
     * These three are written from onMessage without the object lock, so volatile keeps each write
     * visible; -1 means the app has not gone to the background yet.
     */
    private volatile long sessionId;
    private volatile long backgroundedAt = -1;
    private volatile String currentActivity = "";

    public AppState(String envId, Application app, IdGenerator idGenerator, PersistRef persist,
            BuildConfigRetrieverImpl buildConfigRetriever, DeviceInfoManager deviceInfoManager,
            FragmentState fragmentState,
            ProtobufRequestSender<UserMigrationProtos.UserMigration, Empty> identifySender,
            boolean disableTextCapture) throws HeapException {
        this.app = app;
        this.idGenerator = idGenerator;
        this.persist = persist;
        this.deviceInfoManager = deviceInfoManager;
        this.fragmentState = fragmentState;
        this.disableTextCapture = disableTextCapture;
        this.prefs = app.getSharedPreferences("com.briravik.android", Context.MODE_PRIVATE);
        // setEnvId needs prefs already set, and the session starts after the user is loaded or
        // made.
        setEnvId(envId);
        sessionId = idGenerator.nextId();
    }

    // Switches to the environment and to its own user, made new if it has none yet.
    public synchronized void setEnvId(String envId) throws HeapException {
        // Only ASCII digits pass: "12" is kept, while null, "" and "12a" throw before any state
        // changes.
        if (envId == null || !envId.matches("[0-9]+")) {
            throw new HeapException("Invalid environment ID: " + envId);
        }
        this.envId = envId;
        // Keys carry the environment, for example "user_id_12" and "identity_12"; -1 marks no
        // stored user and leads to a fresh user with an empty identity.
        userId = prefs.getLong("user_id_" + envId, -1);
        identity = prefs.getString("identity_" + envId, "");
        if (userId == -1) {
            resetIdentity();
        }
    }

    public synchronized String getEnvId() {
        return envId;
    }

    public synchronized EventProtos.UserInfo getUserInfo() {
        return EventProtos.UserInfo.newBuilder()
                .setId(EventProtos.Id.newBuilder().setValue(userId))
                .setIdentity(identity)
                .build();
    }

    public synchronized void resetIdentity() throws HeapException {
        userId = idGenerator.nextId();
        setIdentity("");
    }

    public synchronized void setIdentity(String identity) throws HeapException {
        this.identity = identity;
        // commit writes synchronously and reports success, so a failed store throws here rather
        // than going unseen.
        if (!prefs.edit().putLong("user_id_" + envId, userId)
                .putString("identity_" + envId, identity).commit()) {
            throw new HeapException("Could not store the user.");
        }
    }

    public boolean isTextCaptureDisabled() {
        return disableTextCapture;
    }

    public void receiveEventProperties(Map<String, String> properties) {
        if (properties == null) {
            throw new NullPointerException("Null event properties provided.");
        }
        synchronized (eventProperties) {
            eventProperties.putAll(properties);
        }
    }

    public void removeEventProperty(String key) {
        synchronized (eventProperties) {
            eventProperties.remove(key);
        }
    }

    public void clearEventProperties() {
        synchronized (eventProperties) {
            eventProperties.clear();
        }
    }

    public EventProtos.Event.Builder newEvent() {
        EventProtos.Event.Builder event = EventProtos.Event.newBuilder();
        // Id, time, environment, user and session are read under one lock, so an event never mixes
        // one environment with another's user.
        synchronized (this) {
            event.setId(idGenerator.nextId())
                    .setTime(System.currentTimeMillis())
                    .setEnvId(envId)
                    .setUser(getUserInfo())
                    .setSessionId(sessionId);
        }
        synchronized (eventProperties) {
            // Properties are copied into the builder, so later edits do not change this event;
            // callers may add their own afterwards.
            event.putAllProperties(eventProperties);
        }
        String fragment = fragmentState.getCurrentFragment();
        // A null current fragment becomes "", and the activity is "" until the first activity
        // transition.
        return event.setDevice(deviceInfoManager.getDeviceInfo())
                .setActivity(currentActivity)
                .setFragment(fragment == null ? "" : fragment);
    }

    @Override
    public void onMessage(MessagePayload payload) {
        switch (payload.getType()) {
            case ACTIVITY_TRANSITION_COMPLETED:
                // Set before the pageview is built, so that it already names the new activity.
                currentActivity = payload.getClassName();
                // Fall through: both transitions store a pageview.
            case FRAGMENT_TRANSITION_COMPLETED:
                persist.persist(newEvent()
                        .setPageview(EventProtos.Event.Pageview.getDefaultInstance()).build());
                break;
            case APP_BACKGROUNDED:
                backgroundedAt = SystemClock.elapsedRealtime();
                break;
            case APP_FOREGROUNDED:
                // Strictly longer than 30 minutes: backgrounded at 1,000,000 ms and foregrounded
                // at 2,900,000 ms is 1,900,000 ms, past 1,800,000, so a new session id;
                // foregrounding with no prior background keeps the session.
                if (backgroundedAt != -1
                        && SystemClock.elapsedRealtime() - backgroundedAt > SESSION_TIMEOUT_MS) {
                    sessionId = idGenerator.nextId();
                }
                break;
            default:
                break;
        }
    }

    public void reset() {
        // Only stops message delivery; user, session and properties are kept.
        unsubscribeFromAll();
    }

    // Sent in the background, in call order like every send of this class.
    public void sendInitialUserProperties(
            ProtobufRequestSender<UserPropertiesProtos.UserProperties, Empty> sender) {
        // deviceMetadata returns a fresh mutable map each call, so adding app_name here changes
        // nothing shared.
        Map<String, String> properties = deviceMetadata();
        properties.put("app_name", app.getPackageName());
        UserPropertiesManager manager = new UserPropertiesManager(this);
        manager.sendProperties(manager.createUserPropertiesFromMap(properties), sender);
    }

    <Req extends MessageLite> void sendInBackground(final ProtobufRequestSender<Req, Empty> sender,
            final Req message) {
        sends.execute(() -> {
            try {
                sender.send(message, Empty.parser());
            } catch (Exception e) {
                Log.w(TAG, "Failed to send " + message.getClass().getSimpleName() + ": " + e);
            }
        });
    }

    public Map<String, Object> getTelemetryMetadata() {
        Map<String, String> sdk = new HashMap<>();
        sdk.put("source", "android");
        sdk.put("device_type", "android");
        // Read through the synchronized getter, since setEnvId may change it on another thread.
        sdk.put("env_id", getEnvId());
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("sdk_metadata", sdk);
        metadata.put("device_metadata", deviceMetadata());
        metadata.put("app_metadata", Collections.singletonMap("app_name", app.getPackageName()));
        return metadata;
    }

    private Map<String, String> deviceMetadata() {
        EventProtos.DeviceInfo device = deviceInfoManager.getDeviceInfo();
        Map<String, String> metadata = new HashMap<>();
        metadata.put("device_model", device.getModel());
        metadata.put("device_manufacturer", device.getManufacturer());
        metadata.put("os_version", device.getOsVersion());
        metadata.put("platform", device.getPlatform());
        return metadata;
    }
}
