/*
 * Sets up and fronts an analytics SDK inside an Android app. unsafeInit builds the HTTP senders,
 * the event database, a dispatch on a background handler thread, a chain of Persist wrappers and
 * AppState, and then marks control complete. The public static methods then hand calls to those
 * shared static objects. Each public method wraps an unsafe counterpart, and most counterparts
 * return early once control reports a bail or while init is incomplete. Unexpected throwables go
 * to HeapAssert.fail and HeapBailer.bail, and the bail callback registered in init posts a
 * gzip-compressed JSON telemetry report from a background thread.
 */
package com.briravik.android.internal;

import android.app.Application;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;
import android.view.View;

import com.briravik.__shaded__.com.google.protobuf.Empty;
import com.briravik.android.R;
import com.briravik.android.core.HeapAssert;
import com.briravik.android.core.HeapBailer;
import com.briravik.android.core.HeapException;
import com.briravik.android.core.HeapThreadFactory;
import com.briravik.android.core.MessagePayload;
import com.briravik.android.core.MessagePublisher;
import com.briravik.android.core.Persist;
import com.briravik.android.core.ProtobufRequestSender;
import com.briravik.android.core.TLSEnabler;
import com.briravik.android.eventdef.CanvasScreenshotter;
import com.briravik.android.eventdef.EVRequest;
import com.briravik.android.eventdef.EVResponse;
import com.briravik.android.eventdef.HeapEVClient;
import com.briravik.android.eventdef.HeapEVPersist;
import com.briravik.android.eventdef.PageviewScreenshotterPersist;
import com.briravik.android.eventdef.PairingSessionTracker;
import com.briravik.android.eventdef.StateMachine;
import com.briravik.android.eventdef.WindowCallbackTouchTracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation behind the public Heap API.
 *
 * Each public method forwards to an "unsafe" counterpart. If that counterpart fails
 * unexpectedly, the failure is reported through {@link HeapAssert#fail} and the SDK bails,
 * so that it stops running inside the host app. When the SDK bails, a telemetry message
 * describing the failure is sent in the background.
 */
public class HeapImpl {

    /**
     * Log tag used for every log line in this class, including those written from the telemetry
     * thread.
     */
    private static final String TAG = "Heap";
    /**
     * Names of bool resources looked up in the app's own package. When a resource is missing, the
     * plain lookups read it as false and the android ID lookup reads it as UNSET.
     */
    private static final String DISABLE_TEXT_CAPTURE_RES_NAME =
            "com.briravik.android.disableTextCapture";
    private static final String CAPTURE_ANDROID_ID_RES_NAME =
            "com.briravik.android.captureAndroidId";
    private static final String CAPTURE_ADVERTISER_ID_RES_NAME =
            "com.briravik.android.captureAdvertiserId";

    /**
     * Holds the init-complete and bailed flags that the unsafe methods check.
     * resetHeapForTestingOnly clears it.
     */
    static private HeapControl control = HeapControlImpl.INSTANCE;

    /**
     * Set only after unsafeInit confirms that the application context is an Application, so the
     * cast there succeeds.
     */
    private static Application appContext;

    /**
     * Stays null until the AppState constructor succeeds. getTelemetryMessageForHeapBail uses that
     * null to choose the pre-init metadata.
     */
    static private AppState appState;
    private static CustomEventBuilder customEventBuilder;
    private static SourceEventBuilder sourceEventBuilder;
    private static PersistRef persist;
    private static ProtobufRequestSender<EVRequest, EVResponse> eventDefSender;
    private static ProtobufRequestSender<UserMigrationProtos.UserMigration, Empty> identifySender;
    private static ProtobufRequestSender<UserPropertiesProtos.UserProperties, Empty> userPropsSender;
    private static EventDB eventDb;
    private static HandlerNetDispatch dispatch;
    private static HeapEVClient evClient;
    /**
     * Started once in unsafeInit. A Java thread cannot be started twice, which is why
     * resetHeapForTestingOnly creates a fresh one.
     */
    private static HandlerThread netThread =
            new HandlerThread("heap-net-handler", Process.THREAD_PRIORITY_BACKGROUND);
    private static IdGenerator idGenerator;

    /**
     * Guards against running unsafeInit's setup twice. compareAndSet lets only the first caller
     * past.
     */
    private static final AtomicBoolean initCalled = new AtomicBoolean(false);
    // Set to true when dispatched from the instrumentor.
    private static boolean instrumentorRan = false;

    /**
     * Call this method before calling any other method on this class.
     *
     * @param context The application context
     * @param environmentId The environment ID associated with your Heap project.
     */
    public static void init(Context context, String environmentId) {
        // The debug flag defaults to false here, but the heap.config.debug system property read in
        // unsafeInit can still switch debug mode on.
        init(context, environmentId, false);
    }

    public static void init(Context context, String environmentId, boolean isDebugBuild) {
        try {
            unsafeInit(context, environmentId, isDebugBuild);
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            // The failure is reported first and then the SDK bails, which flips control's bailed
            // state that later calls check.
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }

    // Exposed only for use in tests
    public static void resetHeapForTestingOnly() {
        // Clears the one-shot init flag first, so a later init call runs the full setup again.
        initCalled.set(false);
        control.reset();
        HeapBailer.reset();
        if (evClient != null) {
            // Closing the old client before the next init creates a new one through
            // HeapEVClient.create.
            evClient.close();
        }
        if (appState != null) {
            appState.reset();
        }
        // Replaces the already-started thread, because calling start on the old one a second time
        // would throw IllegalThreadStateException.
        netThread = new HandlerThread("heap-net-handler", Process.THREAD_PRIORITY_BACKGROUND);
    }

    private static void unsafeInit(Context context, String environmentId, boolean isDebugBuild) {
        // Registered before the initCalled check. Every call to init, repeated ones included,
        // therefore installs a callback that captures that call's context.
        HeapBailer.setOnBailCallback(cause -> {
            try {
                Log.i(TAG, cause.toString());
                // The message is built on the bailing thread from the current appState. Only the
                // network send moves to a new thread.
                final JSONObject telemetryMessage = getTelemetryMessageForHeapBail(cause);
                Log.i(TAG, telemetryMessage.toString());
                HeapThreadFactory threadFactory = new HeapThreadFactory();
                threadFactory.newThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Sending a telemetry event");
                        URL telemetryURL;

                        try {
                            // The endpoint is resolved inside the new thread. Any failure there
                            // drops the report without logging.
                            telemetryURL = new URL(HeapImpl.getTelemetryURL(context));
                        } catch (Exception e) {
                            return;
                        }
                        sendTelemetryMessage(telemetryMessage, telemetryURL);
                    }
                }).start();
            } catch (Exception e) {
                // Catches JSON or thread-start failures so that nothing escapes the bail callback
                // itself.
                Log.w(TAG, "Thrown exception when logging telemetry", e);
            }
        });
        // The flag stays set even when a later check aborts. A second init call then returns here
        // rather than retrying, until resetHeapForTestingOnly clears it.
        if (!initCalled.compareAndSet(false, true)) {
            Log.i(TAG, "Heap.init already called. Returning.");
            return;
        }

        // Begin sanity refuse-to-init checks.
        if (!skipInstrumentorChecks) {
            // Each of the three checks reads a build flag or marker. A missing bool resource
            // counts as false, and aborting here leaves control incomplete, so public calls are
            // logged and ignored.
            if (!checkBoolBuildFlag("com.briravik.android.pluginApplied", context)) {
                Log.w(TAG, "Heap Build Warning: Heap Gradle Plugin was not applied.\n" +
                        "\tPlease check that your app's build.gradle file includes " +
                        "the following line:\n" +
                        "\t\tapply plugin: 'com.briravik.android'\n" +
                        "\tAborting initialization.");
                return;
            }

            if (!checkBoolBuildFlag("com.briravik.android.extPropEnabled", context)) {
                Log.w(TAG, "Heap Build Warning: Heap instrumentation was not enabled.\n" +
                        "\tPlease check that your build type has the following " +
                        "extra property extension: " +
                        "ext.heap = [\"enabled\": true]\n" +
                        "\tAborting initialization.");
                return;
            }

            // True only if markInstrumentorRan ran before init. skipInstrumentorChecks bypasses
            // this check and the two before it.
            if (!didInstrumentorRun()) {
                Log.w(TAG, "Heap Build Warning: Instrumentor failed to run. " +
                        "Please check that Instant Run is disabled. Aborting initialization.");
                return;
            }
        }

        // Sanity check to ensure that the user initialized us
        // within a valid application class
        if (!(context.getApplicationContext() instanceof Application)) {
            // The later cast of the application context to Application depends on this check;
            // without it the cast would throw ClassCastException.
            Log.e(TAG, "Application context is not an instance of Application. " +
                    "Aborting Heap initialization.");
            return;
        }
        // end sanity checks.

        netThread.start();

        // Both timeouts come from JVM system properties and fall back to -1 when the property is
        // absent or not an integer.
        int connectTimeout = getConnectTimeout();
        int readTimeout = getReadTimeout();
        SyncProtobufSender trackSender;
        try {
            // Each endpoint is resolved through getProperty: a system property first, then a
            // BuildConfig field, then the built-in default. A malformed result stops init before
            // control is marked complete.
            URL eventDefURL = new URL(HeapImpl.getEventDefURL(context));
            eventDefSender =
                    new SyncProtobufSender<>(eventDefURL, connectTimeout, readTimeout);
            trackSender = new SyncProtobufSender<>(new URL(HeapImpl.getTrackURL(context)),
                    connectTimeout, readTimeout);
            identifySender =
                    new SyncProtobufSender<>(new URL(HeapImpl.getIdentifyURL(context)),
                            connectTimeout, readTimeout);
            userPropsSender =
                    new SyncProtobufSender<>(new URL(HeapImpl.getAddUserPropertiesURL(context)),
                            connectTimeout, readTimeout);
        } catch (MalformedURLException e) {
            HeapAssert.fail(e);
            return;
        } catch (HeapException e) {
            // HeapException from the URL getters also leaves init incomplete, so every guarded
            // public method stays a logged no-op.
            Log.w(TAG, "Aborting due to HeapException: " + e);
            HeapAssert.fail(e);
            return;
        }

        // The debug setting toggles EventDB debug behaviour, the LoggingPersist wrapper and the
        // evClient debug mode.
        boolean isDebug = SystemProperties.getBoolean("heap.config.debug", isDebugBuild);
        eventDb = new EventDB(context, isDebug);
        // Read only from BuildConfig, with no system property override. When the field is absent,
        // the database keeps its own batch size.
        String batchSizeOverrideString = getBuildConfigField(context,
                "heap_config_batchsize", null);
        if (batchSizeOverrideString != null) {
            try {
                // For example, a field value of "500" sets a batch size of 500, while "abc" throws
                // NumberFormatException and is only logged.
                long batchSizeOverride = Long.parseLong(batchSizeOverrideString);
                eventDb.setBatchSize(batchSizeOverride);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Ignoring batch size override.");
            }
        }
        // HandlerThread.getLooper returns null until the thread has started, so the
        // netThread.start call above must come before this Handler is built.
        dispatch = new HandlerNetDispatch(new Handler(netThread.getLooper()),
                eventDb, trackSender);

        WindowCallbackTouchTracker touchTracker = WindowCallbackTouchTracker.INSTANCE;

        // A missing resource means false, so text capture stays enabled unless the app defines
        // this bool as true.
        boolean shouldDisableTextCapture = getBooleanResValue(context,
                DISABLE_TEXT_CAPTURE_RES_NAME);

        // Tri-state, so DeviceInfoManager can tell an explicit false from an unset flag.
        GradleBooleanConfigValue androidIdCaptureEnabled = getGradleConfigValue(context,
                CAPTURE_ANDROID_ID_RES_NAME);

        final boolean captureAdvertiserId = getBooleanResValue(context,
                CAPTURE_ADVERTISER_ID_RES_NAME);

        // The instanceof check above guarantees that this cast succeeds.
        HeapImpl.appContext = (Application) context.getApplicationContext();

        DisplayMetricsWrapperImpl displayMetricsWrapper = new DisplayMetricsWrapperImpl();

        AdvertiserIdManager advertiserIdManager = new AdvertiserIdManager(HeapImpl.appContext,
                captureAdvertiserId);
        DeviceInfoManager deviceInfoManager = new DeviceInfoManager(
                HeapImpl.appContext, new ChromebookDetectorImpl(), displayMetricsWrapper,
                advertiserIdManager, androidIdCaptureEnabled);

        // The heap.config.envid system property, when set, replaces the environment ID passed to
        // init for pairing and AppState.
        String environmentIdOverride = SystemProperties.get("heap.config.envid",
                environmentId);

        // The pairing tracker needs the device info, so deviceInfoManager must be built first.
        PairingSessionTracker pairingSessionTracker = new PairingSessionTracker(
                environmentIdOverride, deviceInfoManager.getDeviceInfo(), HeapImpl.appContext);

        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        BatteryManager batteryManager = (BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);

        // Power and battery managers are fetched from the application context and handed to the
        // state machine that evClient drives.
        StateMachine stateMachine = new StateMachine(pairingSessionTracker, powerManager, batteryManager);
        CanvasScreenshotter screenshotter = new CanvasScreenshotter(appContext,
                displayMetricsWrapper.getDisplayMetrics(appContext));

        // The same screenshotter and touch tracker are shared with PageviewScreenshotterPersist
        // below.
        evClient = HeapEVClient.create(HeapImpl.appContext, eventDefSender, screenshotter,
                touchTracker, stateMachine, isDebug);

        Persist dbPersist = new SQLitePersist(eventDb, dispatch);
        Persist maybeLoggingPersist = isDebug ?
                new LoggingPersist(dbPersist) :
                dbPersist;
        HeapEVPersist evPersist = new HeapEVPersist(evClient, maybeLoggingPersist);
        DeobfuscatingPersist deobfuscatingPersist = new DeobfuscatingPersist(evPersist);
        PageviewScreenshotterPersist withScreenshotCapture = new PageviewScreenshotterPersist(evClient,
                screenshotter, touchTracker, deobfuscatingPersist);

        // One PersistRef is shared by this class and HeapBailer, so both reach the same outermost
        // persist.
        PersistRef persistRef = new PersistRef(withScreenshotCapture);
        HeapImpl.persist = persistRef;
        HeapBailer.setPersist(persistRef);

        idGenerator = new RandomIdGenerator();

        FragmentState fragmentState = FragmentState.INSTANCE;
        try {
            // If this throws HeapException, init stops with the senders, database and thread
            // already created but control still incomplete.
            appState = new AppState(
                    environmentIdOverride,
                    HeapImpl.appContext,
                    idGenerator,
                    persistRef,
                    new BuildConfigRetrieverImpl(),
                    deviceInfoManager,
                    fragmentState,
                    identifySender,
                    shouldDisableTextCapture);
        } catch (HeapException e) {
            Log.w(TAG, "Aborting due to HeapException: " + e);
            return;
        }

        // AppState tracks activity and fragment transitions and app foreground and background
        // changes through these message types.
        appState.subscribeTo(MessagePayload.Type.ACTIVITY_TRANSITION_COMPLETED)
                .subscribeTo(MessagePayload.Type.APP_BACKGROUNDED)
                .subscribeTo(MessagePayload.Type.APP_FOREGROUNDED)
                .subscribeTo(MessagePayload.Type.FRAGMENT_TRANSITION_COMPLETED);

        // Sent through userPropsSender before init is marked complete.
        appState.sendInitialUserProperties(userPropsSender);

        customEventBuilder = new CustomEventBuilder(appState);
        sourceEventBuilder = new SourceEventBuilder(appState);

        EventSuppressor eventSuppressor = EventSuppressor.INSTANCE;
        // Capture goes through the same persist and appState as manual tracking, with the
        // EventSuppressor singleton in the path.
        HeapInternal.setCapture(new SimpleCapture(
                persist,
                appState,
                fragmentState,
                eventSuppressor));
        HeapInternal.setTouchTracker(touchTracker);

        // Marked before INIT_COMPLETED goes out, so the isInitComplete checks in the public
        // methods already pass by the time the message is published.
        control.markInitComplete();

        MessagePayload initCompletePayload =
                MessagePayload.forType(MessagePayload.Type.INIT_COMPLETED);
        publisher.publish(initCompletePayload);
    }

    /**
     * Produces a message of the form telemetry_logs: [metadata plus log_type, event_type and
     * custom_message].
     */
    private static JSONObject getTelemetryMessageForHeapBail(Throwable cause) throws JSONException {
        JSONObject metadataObject;
        // Create the metadata object
        if (appState != null) {
            // After init the metadata comes from appState. A bail before AppState exists falls
            // back to the pre-init shape.
            metadataObject = new JSONObject(appState.getTelemetryMetadata());
        } else {
            metadataObject = getPreInitTelemetryMetadataObject();
        }

        // Add the error info
        metadataObject.put("log_type", "error");
        metadataObject.put("event_type", "heap bailed");
        // When the throwable has no message, org.json's put with a null value removes the key, so
        // custom_message is then absent.
        metadataObject.put("custom_message", cause.getMessage());

        // Add the metadata object to a telemetry_log object and return
        JSONArray logArray = new JSONArray();
        logArray.put(metadataObject);

        JSONObject message = new JSONObject();
        message.put("telemetry_logs", logArray);
        return message;
    }

    /**
     * Gives the same three top-level keys that post-init metadata is expected to carry, with only
     * the source and device type filled in.
     */
    private static JSONObject getPreInitTelemetryMetadataObject() throws JSONException {
        JSONObject metadataObject = new JSONObject();
        metadataObject.put("sdk_metadata", new JSONObject(new HashMap<String, String>() {{
            put("source", "android");
            put("device_type", "android");
        }}));
        metadataObject.put("device_metadata", new JSONObject());
        metadataObject.put("app_metadata", new JSONObject());
        return metadataObject;
    }

    /**
     * Posts the message as gzip-compressed UTF-8 JSON. It runs only on the telemetry thread
     * started by the bail callback.
     */
    private static void sendTelemetryMessage(JSONObject message, URL url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // Header order does not matter, but all headers must be set before getOutputStream,
            // which begins the request.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Encoding", "gzip");
            TLSEnabler.get().enableTLSv12ForConnection(connection);

            connection.setDoOutput(true);
            try (GZIPOutputStream os = new GZIPOutputStream(connection.getOutputStream());
                 OutputStreamWriter streamWriter = new OutputStreamWriter(os, "UTF-8")) {
                streamWriter.write(message.toString());
                streamWriter.flush();
                // Closing the gzip stream writes its trailer, so the body is complete before the
                // response is read. The automatic close at the end of the try block then repeats
                // the close.
                os.close();
                // Need to read from the InputStream to ensure the POST goes through
                try (InputStream in = connection.getInputStream()) {
                    // The response is drained in 4096-byte blocks and discarded. An HTTP error
                    // status makes getInputStream throw IOException, which is logged below.
                    byte[] block = new byte[0x1000];
                    while (in.read(block) != -1);
                }
            }
        } catch (HeapException e) {
            // HeapException can come only from the TLSEnabler call above. Like IOException, it is
            // logged and never bails again.
            Log.w(TAG, "Error sending telemetry to " + url + ": " + e);
        } catch (IOException e) {
            Log.w(TAG, "Error sending telemetry to " + url + ": " + e);
        } finally {
            // Runs even after a failure, so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Associate analytics with an identity.
     *
     * @param identity The identity you wish to associate with analytics.
     */
    public static void identify(String identity) {
        try {
            // Like every guarded wrapper, this sends non-ThreadDeath failures to fail and bail
            // rather than to the app.
            unsafeIdentify(identity);
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }

    private static void unsafeIdentify(String identity) {
        if (control.hasBailed()) {
            return;
        }
        if (!control.isInitComplete()) {
            Log.w(TAG, "Initialization of Heap has not completed. " +
                    "Ignoring call to Heap.identify.");
            return;
        }
        // HeapInternal receives both senders, since identifying can send a user migration and user
        // properties.
        HeapInternal.identify(identity, appState, identifySender, userPropsSender);
    }

    /**
     * Clears the library's internal reference to the user identity and sends the initial
     * user properties again.
     */
    public static void resetIdentity() {
        try {
            unsafeResetIdentity();
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }

    private static void unsafeResetIdentity() {
        if (control.hasBailed()) {
            return;
        }
        if (!control.isInitComplete()) {
            Log.w(TAG, "Initialization of Heap has not completed. " +
                    "Ignoring call to Heap.resetIdentity.");
            return;
        }
        try {
            // A HeapException here bails directly without going through HeapAssert.fail, and the
            // initial properties are not resent.
            appState.resetIdentity();
        } catch (HeapException e) {
            Log.w(TAG, "Failed to reset identity due to HeapException: " + e);
            HeapBailer.bail(e);
            return;
        }
        // Runs only after the identity reset succeeded.
        appState.sendInitialUserProperties(userPropsSender);
    }

    /**
     * Switches future messages to the given Heap environment.
     *
     * @param environmentId The environmentId to associate future messages with.
     */
    public static void setEnvId(String environmentId) {
        try {
            unsafeSetEnvId(environmentId);
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }

    private static void unsafeSetEnvId(String environmentId) {
        if (control.hasBailed()) {
            return;
        }
        if (!control.isInitComplete()) {
            Log.w(TAG, "Initialization of Heap has not completed. " +
                    "Ignoring call to Heap.setEnvId.");
            return;
        }
        // The new environment ID is applied to appState, and userPropsSender is handed along for
        // any resulting properties.
        HeapInternal.setEnvId(environmentId, appState, userPropsSender);
    }

    /**
     * Manually track an event in Heap.
     *
     * @param name Name of the trigger.
     * @param properties Associated trigger properties.
     * @throws IllegalArgumentException if the arguments are rejected.
     */
    public static void track(String name, Map<String, String> properties) {
        try {
            unsafeTrack(name, properties);
        } catch (IllegalArgumentException iae) {
            // Argument errors reach the caller unchanged and do not bail the SDK.
            throw iae;
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }

    private static void unsafeTrack(String name, Map<String, String> properties) {
        if (control.hasBailed()) {
            return;
        }
        if (!control.isInitComplete()) {
            Log.w(TAG, "Initialization of Heap has not completed. " +
                    "Ignoring call to Heap.track.");
            return;
        }
        // The event is built from appState and written through the shared persist chain.
        HeapInternal.track(name, properties, customEventBuilder, persist);
    }

    // Exposed only for use by Heap's integrations.
    //
    // Do not call.
    public static void frameworkAutocaptureEvent(
            String sourceName, String triggerType, Map<String, String> sourceProperties) {
        try {
            // Same error policy as track: IllegalArgumentException is rethrown, and other
            // non-ThreadDeath throwables bail.
            unsafeFrameworkAutocaptureEvent(sourceName, triggerType, sourceProperties);
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }

    private static void unsafeFrameworkAutocaptureEvent(
            String sourceName, String triggerType, Map<String, String> sourceProperties) {
        if (control.hasBailed()) {
            return;
        }
        if (!control.isInitComplete()) {
            // The warning names Heap.track even though this is the autocapture entry point.
            Log.w(TAG, "Initialization of Heap has not completed. " +
                    "Ignoring call to Heap.track.");
            return;
        }
        // Uses sourceEventBuilder rather than customEventBuilder, so the event carries source
        // context.
        HeapInternal.frameworkAutocaptureEvent(sourceName, triggerType, sourceProperties,
                sourceEventBuilder, persist);
    }

    // Exposed only for use by Heap's integrations.
    //
    // Do not call.
    public static void frameworkTrack(String triggerId,
            Map<String, String> triggerProperties,
            String sourceName,
            Map<String, String> sourceProperties) {
        try {
            unsafeFrameworkTrack(triggerId, triggerProperties, sourceName, sourceProperties);
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }

    private static void unsafeFrameworkTrack(String triggerId,
                                             Map<String, String> triggerProperties,
                                             String sourceName,
                                             Map<String, String> sourceProperties) {
        if (control.hasBailed()) {
            return;
        }
        if (!control.isInitComplete()) {
            Log.w(TAG, "Initialization of Heap has not completed. " +
                    "Ignoring call to Heap.track.");
            return;
        }
        // Also routed through sourceEventBuilder and the shared persist chain.
        HeapInternal.frameworkTrack(triggerId, triggerProperties, sourceName, sourceProperties,
                    sourceEventBuilder, persist);
    }

    /**
     * Add properties to all future events from the client.
     *
     * @param properties Properties to attach to events
     */
    public static void addEventProperties(Map<String, String> properties) {
        try {
            unsafeAddEventProperties(properties);
        } catch (NullPointerException e) {
            // Only a NullPointerException carrying exactly this message is treated as the caller's
            // error. Any other NullPointerException is an internal failure and bails.
            if ("Null event properties provided.".equals(e.getMessage())) {
                // Null properties are reported to the caller rather than bailing.
                throw e;
            } else {
                HeapAssert.fail(e);
                HeapBailer.bail(e);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }

    private static void unsafeAddEventProperties(Map<String, String> properties) {
        if (control.hasBailed()) {
            return;
        }
        if (!control.isInitComplete()) {
            Log.w(TAG, "Initialization of Heap has not completed. " +
                    "Ignoring call to Heap.addEventProperties.");
            return;
        }
        // appState keeps these properties for events that follow.
        appState.receiveEventProperties(properties);
    }

    /**
     * Sets user properties on the current user.
     *
     * @param properties Properties to attach to the user.
     */
    public static void addUserProperties(Map<String, String> properties) {
        // Unlike the other wrappers, this one never bails. Exceptions are only reported, and
        // Errors, ThreadDeath included, are reported and then rethrown.
        try {
            unsafeAddUserProperties(properties);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            HeapAssert.fail(e);
        } catch (Error e) {
            HeapAssert.fail(e);
            throw e;
        }
    }

    private static void unsafeAddUserProperties(Map<String, String> properties) {
        if (!control.isInitComplete()) {
            Log.w(TAG, "Initialization of Heap has not completed. " +
                    "Ignoring call to Heap.addUserProperties.");
            return;
        }
        // A new manager is built on appState for each call. It converts the map into a
        // UserProperties proto and sends it synchronously through userPropsSender.
        UserPropertiesManager userPropertiesManager = new UserPropertiesManager(appState);
        UserPropertiesProtos.UserProperties protoUserProperty =
                userPropertiesManager.createUserPropertiesFromMap(properties);
        userPropertiesManager.sendProperties(protoUserProperty, userPropsSender);
    }

    /**
     * Remove the given *event* property
     *
     * @param key Property key to Remove
     */
    public static void removeEventProperty(String key) {
        try {
            unsafeRemoveEventProperty(key);
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }

    private static void unsafeRemoveEventProperty(String key) {
        if (control.hasBailed()) {
            return;
        }
        if (!control.isInitComplete()) {
            Log.w(TAG, "Initialization of Heap has not completed. " +
                    "Ignoring call to Heap.removeEventProperty.");
            return;
        }
        // Only the named event property is removed, from appState.
        appState.removeEventProperty(key);
    }

    /**
     * Remove ALL *event* properties.
     */
    public static void clearEventProperties() {
        try {
            unsafeClearEventProperties();
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }

    private static void unsafeClearEventProperties() {
        if (control.hasBailed()) {
            return;
        }
        if (!control.isInitComplete()) {
            Log.w(TAG, "Initialization of Heap has not completed. " +
                    "Ignoring call to Heap.clearEventProperties.");
            return;
        }
        // Every event property held by appState is dropped.
        appState.clearEventProperties();
    }

    /**
     * Sets the minimum interval, in seconds, between uploads of stored events.
     *
     * @param interval the interval in seconds
     */
    public static void setInterval(double interval) {
        try {
            unsafeSetInterval(interval);
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }

    private static void unsafeSetInterval(double intervalSeconds) {
        if (control.hasBailed()) {
            return;
        }
        if (!control.isInitComplete()) {
            Log.i(TAG, "Initialization of Heap has not completed. " +
                    "Ignoring call to Heap.setInterval.");
            return;
        }
        // Converts seconds to milliseconds and truncates toward zero. For example, 2.5 becomes
        // 2500 and 0.0015 becomes 1, while NaN casts to 0 under Java's conversion rules.
        dispatch.setMinInterval((long) (intervalSeconds * 1000)); // convert to milliseconds
    }

    /**
     * Manually omit a single view from auto-capture.
     *
     * @param view view to ignore
     */
    public static void ignore(final View view) {
        try {
            unsafeIgnore(view);
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }

    private static void unsafeIgnore(final View view) {
        // Only tags the view, so this works before init and after a bail. A null view throws
        // NullPointerException, which the wrapper turns into a bail.
        view.setTag(R.id.heapIgnore_dynamic, true);
    }

    /**
     * Returns the current user ID, or null if the SDK is not running or not initialized.
     *
     * @return the current user ID
     */
    public static String getUserId() {
        // Failures never reach the caller; null is returned instead.
        try {
            // ThreadDeath is swallowed here too, so callers always receive either an ID or null.
            return unsafeGetUserId();
        } catch (ThreadDeath t) {
            return null;
        } catch (Throwable t) {
            // The inner catch keeps a throw from fail or bail from reaching the caller.
            try {
                HeapAssert.fail(t);
                HeapBailer.bail(t);
            } catch (Throwable ignored) {
            }
            return null;
        }
    }

    private static String unsafeGetUserId() {
        if (control.hasBailed()) {
            Log.w(TAG, "The Heap SDK is not running due to a prior uncaught " +
                    "exception. Returning null for call to Heap.getUserId.");
            return null;
        }
        if (!control.isInitComplete()) {
            Log.w(TAG, "Initialization of Heap has not completed. " +
                    "Returning null for call to Heap.getUserId.");
            return null;
        }
        // The ID value is converted with String.valueOf, so the caller always receives its text
        // form.
        return String.valueOf(appState.getUserInfo().getId().getValue());
    }

    /**
     * Returns the identity provided through Heap.identify.
     *
     * @return the current identity or null, if no identity has been supplied for this user
     */
    public static String getIdentity() {
        // Failures never reach the caller; null is returned instead.
        try {
            // Same null-on-failure policy as getUserId.
            return unsafeGetIdentity();
        } catch (ThreadDeath t) {
            return null;
        } catch (Throwable t) {
            try {
                HeapAssert.fail(t);
                HeapBailer.bail(t);
            } catch (Throwable ignored) {
            }
            return null;
        }
    }

    private static String unsafeGetIdentity() {
        if (control.hasBailed()) {
            Log.w(TAG, "The Heap SDK is not running due to a prior uncaught " +
                    "exception. Returning null for call to Heap.getIdentity.");
            return null;
        }
        if (!control.isInitComplete()) {
            Log.w(TAG, "Initialization of Heap has not completed. " +
                    "Returning null for call to Heap.getIdentity.");
            return null;
        }
        String identity = appState.getUserInfo().getIdentity();
        // An empty identity and a missing one both come back as null.
        if (identity == null || identity.length() <= 0) {
            // normalize the identity value to this case.
            return null;
        } else {
            return identity;
        }
    }

    /**
     * Start a pairing session with the Heap web client.
     */
    public static void startPairing() {
        try {
            unsafeStartPairing();
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }

    private static void unsafeStartPairing() {
        if (control.hasBailed()) {
            return;
        }
        if (!control.isInitComplete()) {
            Log.w(TAG, "Initialization of Heap has not completed. " +
                    "Ignoring call to HeapImpl.startPairing.");
            return;
        }
        // Pairing control is delegated entirely to evClient, which exists only after init.
        evClient.startPairing();
    }

    /**
     * Stop an active pairing session with the Heap web client, if any.
     */
    public static void stopPairing() {
        try {
            unsafeStopPairing();
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }

    private static void unsafeStopPairing() {
        if (control.hasBailed()) {
            return;
        }
        if (!control.isInitComplete()) {
            Log.w(TAG, "Initialization of Heap has not completed. " +
                    "Ignoring call to HeapImpl.stopPairing.");
            return;
        }
        // Goes to the same evClient as startPairing.
        evClient.stopPairing();
    }

    /**
     * Disables the default gesture for starting pairing sessions.
     * Use this if you start pairing through startPairing(), or in another way.
     */
    public static void disableDefaultPairingGesture() {
        try {
            unsafeDisableDefaultPairingGesture();
        } catch (ThreadDeath t) {
            throw t;
        } catch (Throwable t) {
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }

    private static void unsafeDisableDefaultPairingGesture() {
        if (control.hasBailed()) {
            return;
        }
        if (!control.isInitComplete()) {
            Log.w(TAG, "Initialization of Heap has not completed. " +
                    "Ignoring call to HeapImpl.disableDefaultPairingGesture.");
            return;
        }
        // Disables the client's default pairing gesture.
        evClient.disableDefaultKonami();
    }

    // Called by instrumentor. Should not be called by developer.
    private static void markInstrumentorRan() {
        // Sets the flag that unsafeInit checks through didInstrumentorRun. It must run before init
        // for that check to pass.
        instrumentorRan = true;
    }

    private static boolean didInstrumentorRun() {
        return instrumentorRan;
    }

    private static boolean checkBoolBuildFlag(String propertyName, Context context) {
        // Resources.getIdentifier returns 0 when no resource of that name exists, and this method
        // maps that to false.
        int boolResId = context.getResources().getIdentifier(propertyName, "bool", context.getPackageName());
        if (boolResId == 0) {
            return false;
        }
        return context.getResources().getBoolean(boolResId);
    }

    /**
     * Unlike the boolean lookups, this keeps a missing resource distinct by returning UNSET.
     */
    private static GradleBooleanConfigValue getGradleConfigValue(Context context, String propertyName) {
        int boolResId = context.getResources().getIdentifier(propertyName, "bool", context.getPackageName());
        if (boolResId == 0) {
            return GradleBooleanConfigValue.UNSET;
        }
        return context.getResources().getBoolean(boolResId)
                ? GradleBooleanConfigValue.TRUE
                : GradleBooleanConfigValue.FALSE;
    }

    /**
     * Same lookup as checkBoolBuildFlag. Absence and an explicit false both give false.
     */
    private static boolean getBooleanResValue(Context context, String resPropertyName) {
        int boolResId = context.getResources().getIdentifier(resPropertyName, "bool", context.getPackageName());
        if (boolResId == 0) {
            return false;
        }
        return context.getResources().getBoolean(boolResId);
    }

    /**
     * For example, key heap.endpoint.track first reads BuildConfig field heap_endpoint_track,
     * falling back to the default. The system property of the original dotted name then overrides
     * whichever value results.
     */
    private static String getProperty(Context context, String key, String default_) {
        String defaultProp = getBuildConfigField(context, key.replace('.', '_'),
                default_);
        return SystemProperties.get(key, defaultProp);
    }

    private static String getBuildConfigField(Context context, String key, String default_) {
        try {
            // Any lookup failure returns the default. A non-String field would instead throw
            // ClassCastException from the cast below, which is not caught here.
            Class buildConfig = new BuildConfigRetrieverImpl().getBuildConfig(context);
            Field field = buildConfig.getField(key);

            return (String) field.get(null);  // BuildConfig fields are always static
        } catch (HeapException | NoSuchFieldException | IllegalAccessException e) {
            return default_;
        }
    }

    /**
     * Each endpoint getter passes a fixed default to getProperty, so a system property or
     * BuildConfig field can redirect it.
     */
    private static String getTrackURL(Context context) throws HeapException {
        return HeapImpl.getProperty(context, "heap.endpoint.track",
                "https://briravik.com/api/integrations/android/track");
    }

    private static String getIdentifyURL(Context context) throws HeapException {
        return HeapImpl.getProperty(context, "heap.endpoint.identify",
                "https://briravik.com/api/integrations/android/identify");
    }

    private static String getAddUserPropertiesURL(Context context) throws HeapException {
        return HeapImpl.getProperty(context, "heap.endpoint.adduserproperties",
                "https://briravik.com/api/integrations/android/add_user_properties");
    }

    private static String getEventDefURL(Context context) throws HeapException {
        return HeapImpl.getProperty(context, "heap.endpoint.eventdef",
                "https://briravik.com/api/ev/android/message");
    }

    private static String getTelemetryURL(Context context) throws HeapException {
        return HeapImpl.getProperty(context, "heap.endpoint.telemetry",
                "https://briravik.com/api/mobile_telemetry");
    }

    private static int getConnectTimeout() {
        // Read from JVM system properties, not SystemProperties. For example, "5000" gives 5000,
        // while "5s" logs a warning and gives -1.
        String timeout = System.getProperty("heap.http.connect_timeout");
        if(timeout != null) {
            try {
                return Integer.parseInt(timeout);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Illegal value for HTTP connect timeout. Using default.");
            }
        }
        return -1;
    }

    private static int getReadTimeout() {
        // Same parsing and -1 fallback as the connect timeout, using its own property.
        String timeout = System.getProperty("heap.http.read_timeout");
        if(timeout != null) {
            try {
                return Integer.parseInt(timeout);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Illegal value for HTTP read timeout. Using default.");
            }
        }
        return -1;
    }

    /**
     * Used only to publish INIT_COMPLETED at the end of unsafeInit.
     */
    private static final MessagePublisher publisher = new MessagePublisher() {};


    /**
     * When true, init skips the Gradle plugin, instrumentation and instrumentor checks.
     */
    public static volatile boolean skipInstrumentorChecks = false;
}
