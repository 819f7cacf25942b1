/*
 * End-to-end tests of the public SDK calls under Robolectric, against a stub CollectionServer
 * whose URLs are written into BuildConfig before each test. Each test resets the SDK and most
 * initialize it with env id 1. Each then drives it through HeapImpl and HeapInternal calls and
 * reads back the protobuf or JSON bodies the stub received on each path. The checks cover events,
 * user properties, identity migrations, pairing requests and bail telemetry.
 */
package com.briravik.android.internal;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.briravik.android.BuildConfig;
import com.briravik.android.core.HeapBailer;
import com.briravik.android.eventdef.EVRequest;
import com.briravik.android.internal.EventProtos.Event;
import com.briravik.stubs.CollectionServer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HeapImplTest {

    private CollectionServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new CollectionServer();
        BuildConfig.pointAt(server);
        // BuildConfig fields are static, so a batch size set by one test is cleared for the next.
        BuildConfig.heap_config_batchsize = null;
        app = RuntimeEnvironment.getApplication();
        // Static SDK state survives between tests in one run, so it is reset first.
        HeapImpl.resetHeapForTestingOnly();
        // A test that checks the instrumentor gate turns this back off itself.
        HeapImpl.skipInstrumentorChecks = true;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void init() {
        HeapImpl.init(app, "1");
        HeapImpl.setInterval(0);
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        // Arguments alternate key and value, so map("a", "b") gives {a=b}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    // The events of every batch the track path received, once there are count of them.
    private List<Event> events(int count) throws Exception {
        List<Event> events = new ArrayList<>();
        // Polls up to 200 times at 50 ms, about ten seconds, and can return fewer than count
        // events if they never arrive.
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(50);
            // Rebuilt from all batches on each pass, so a batch seen earlier is not counted twice.
            events.clear();
            for (Object batch : server.await("/track", 0)) {
                events.addAll(((EventProtos.EventBatch) batch).getEventsList());
            }
        }
        return events;
    }

    @Test
    public void initCompletesAndSendsInitialUserProperties() throws Exception {
        init();
        UserPropertiesProtos.UserProperties initial = (UserPropertiesProtos.UserProperties)
                server.await("/add_user_properties", 1).get(0);
        // The initial properties carry the user id the SDK reports, the given env id, and the
        // package name as app_name.
        assertEquals(HeapImpl.getUserId(), String.valueOf(initial.getUserId()));
        assertEquals("1", initial.getEnvId());
        assertEquals(app.getPackageName(), initial.getPropertiesMap().get("app_name"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void initStopsWithoutPluginFlag() {
        // With the gate back on, init stops early and no user id exists.
        HeapImpl.skipInstrumentorChecks = false;
        init();
        assertNull(HeapImpl.getUserId());
    }

    @Test
    public void initStopsOnNonNumericEnvId() {
        // The env id must be numeric; a rejected init leaves no user.
        HeapImpl.init(app, "env");
        assertNull(HeapImpl.getUserId());
    }

    @Test
    public void trackedEventsReachTrackEndpoint() throws Exception {
        init();
        // team is removed and the track call overrides plan, so the first event's properties are
        // {plan=max, tab=b}; after clearEventProperties the second event has none.
        HeapImpl.addEventProperties(map("plan", "pro", "team", "a", "tab", "b"));
        HeapImpl.removeEventProperty("team");
        HeapImpl.track("Signed up", map("plan", "max"));
        HeapImpl.clearEventProperties();
        HeapImpl.track("Logged in", null);
        HeapImpl.frameworkAutocaptureEvent("rn", "touch", map("k", "v"));
        // Trigger properties land in the event's own properties, while the null source properties
        // are skipped.
        HeapImpl.frameworkTrack("t1", map("a", "b"), "flutter", null);
        List<Event> events = events(4);
        assertEquals(4, events.size());
        assertEquals("Signed up", events.get(0).getCustom().getName());
        assertEquals(map("plan", "max", "tab", "b"), events.get(0).getPropertiesMap());
        assertTrue(events.get(1).getPropertiesMap().isEmpty());
        assertEquals("touch", events.get(2).getSource().getTriggerType());
        assertEquals(map("k", "v"), events.get(2).getSource().getSourcePropertiesMap());
        assertEquals("t1", events.get(3).getSource().getTriggerId());
        assertEquals(map("a", "b"), events.get(3).getPropertiesMap());
    }

    @Test
    public void badArgumentsReachTheCallerWithoutBailing() {
        init();
        // Invalid input throws to the caller and does not bail, unlike a failure inside an
        // instrumentor call.
        assertThrows(IllegalArgumentException.class, () -> HeapImpl.track("", null));
        assertThrows(IllegalArgumentException.class,
                () -> HeapImpl.frameworkTrack("t", null, null, null));
        assertThrows(IllegalArgumentException.class, () -> HeapImpl.addUserProperties(null));
        assertEquals("Null event properties provided.", assertThrows(NullPointerException.class,
                () -> HeapImpl.addEventProperties(null)).getMessage());
        assertFalse(HeapBailer.hasBailed());
    }

    @Test
    public void failedUploadIsRetriedWithSettingsApplied() throws Exception {
        // One event per batch means the two tracks need two uploads; system properties set the env
        // id to 7 and turn on debug logging.
        BuildConfig.heap_config_batchsize = "1";
        ShadowSystemProperties.override("heap.config.envid", "7");
        ShadowSystemProperties.override("heap.config.debug", "true");
        // Every upload fails with 500 until this is set back to 200, after which both stored
        // batches must arrive in order.
        server.status = 500;
        init();
        HeapImpl.track("a", null);
        HeapImpl.track("b", null);
        Thread.sleep(300);
        server.status = 200;
        List<Event> events = events(2);
        assertEquals(2, server.await("/track", 2).size());
        assertEquals("a", events.get(0).getCustom().getName());
        assertEquals("7", events.get(1).getEnvId());
        // The Event: prefix is what LoggingPersist writes for each event.
        assertTrue(ShadowLog.getLogsForTag("Heap").stream()
                .anyMatch(log -> log.msg.startsWith("Event: ")));
    }

    @Test
    public void identifyResetIdentitySetEnvIdAndUserProperties() throws Exception {
        init();
        String first = HeapImpl.getUserId();
        assertNull(HeapImpl.getIdentity());
        // Ada replaces an anonymous user, so the user id stays; the repeat and the empty identity
        // change nothing.
        HeapImpl.identify("ada@example.com");
        HeapImpl.identify("ada@example.com");
        HeapImpl.identify("");
        assertEquals("ada@example.com", HeapImpl.getIdentity());
        assertEquals(first, HeapImpl.getUserId());
        // Bob replaces an identified user, so a new user id is made and the migration starts from
        // it.
        HeapImpl.identify("bob@example.com");
        String second = HeapImpl.getUserId();
        assertNotEquals(first, second);
        HeapImpl.addUserProperties(map("tier", "gold"));
        HeapImpl.resetIdentity();
        // resetIdentity also makes a new user, third, with no identity.
        String third = HeapImpl.getUserId();
        assertNull(HeapImpl.getIdentity());
        HeapImpl.setEnvId("2");
        HeapImpl.track("in 2", null);

        // Initial ones at init and for bob's new user, the gold tier, initial ones after reset
        // and for env 2.
        List<Object> props = server.await("/add_user_properties", 5);
        assertEquals(5, props.size());
        List<Object> migrations = server.await("/identify", 2);
        assertEquals(2, migrations.size());
        UserMigrationProtos.UserMigration bob = (UserMigrationProtos.UserMigration) migrations.get(1);
        assertEquals(second, String.valueOf(bob.getFromUserId()));
        assertEquals("bob@example.com", bob.getToIdentity());
        // The gold tier properties were built after bob's identify, so they carry his identity.
        UserPropertiesProtos.UserProperties gold = (UserPropertiesProtos.UserProperties) props.get(2);
        assertEquals(map("tier", "gold"), gold.getPropertiesMap());
        assertEquals("bob@example.com", gold.getIdentity());
        UserPropertiesProtos.UserProperties env2 = (UserPropertiesProtos.UserProperties) props.get(4);
        assertEquals("2", env2.getEnvId());
        // Events tracked after setEnvId belong to env 2's user, which differs from third.
        assertEquals(env2.getUserId(), events(1).get(0).getUser().getId().getValue());
        assertNotEquals(third, String.valueOf(env2.getUserId()));

        // The user of each env is kept across restarts.
        HeapImpl.resetHeapForTestingOnly();
        // A fresh init with env 1 finds third again.
        init();
        assertEquals(third, HeapImpl.getUserId());
    }

    @Test
    public void activityPageviewAndClicksWithDeviceInfo() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        init();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        Button button = new Button(activity);
        // A framework id, so its resource entry name is button1.
        button.setId(android.R.id.button1);
        button.setText("Buy");
        Button ignored = new Button(activity);
        layout.addView(button);
        layout.addView(ignored);
        activity.setContentView(layout);
        // HeapImpl.ignore tags the view, so EventSuppressor drops this button's click.
        HeapImpl.ignore(ignored);
        // Start, resume, two clicks and a stop yield one pageview and one click; the ignored
        // button's click adds nothing.
        HeapInternal.activityStarted(activity);
        HeapInternal.activityResumed(activity);
        HeapInternal.viewClicked(button);
        HeapInternal.viewClicked(ignored);
        HeapInternal.activityStopped(activity);
        // The 31-minute gap before the next start is expected to begin a new session, which the
        // session id check below confirms.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        HeapInternal.activityStarted(activity);
        Thread.sleep(1000);
        HeapImpl.track("end", null);
        List<Event> events = events(3);
        assertTrue(events.get(0).hasPageview());
        assertEquals("com.shop.CheckoutActivity", events.get(0).getActivity());
        Event.Click click = events.get(1).getClick();
        assertEquals("android.widget.Button", click.getViewClass());
        assertEquals("button1", click.getViewId());
        assertEquals("Buy", click.getText());
        EventProtos.DeviceInfo device = events.get(2).getDevice();
        assertEquals("end", events.get(2).getCustom().getName());
        assertNotEquals(events.get(0).getSessionId(), events.get(2).getSessionId());
        assertEquals("Android", device.getPlatform());
        assertEquals("a1", device.getAndroidId());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(),
                device.getAdvertiserId());
    }

    @Test
    @Config(qualifiers = "fr")
    public void textAndIdsLeftOutWhenFlagsOff() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        init();
        Button button = new Button(app);
        button.setText("Buy");
        Thread.sleep(300);
        HeapInternal.viewClicked(button);
        Event click = events(1).get(0);
        // With this configuration, the click text and both device ids are absent, so each reads
        // back as the empty string.
        assertEquals("", click.getClick().getText());
        assertEquals("", click.getDevice().getAndroidId());
        assertEquals("", click.getDevice().getAdvertiserId());
    }

    @Test
    public void pairingSendsEventsAndScreenshotsUntilStopped() throws Exception {
        init();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HeapInternal.activityResumed(activity);
        // A three-finger touch on the tracked window starts pairing, after which events also go to
        // /ev.
        touchWithThreeFingers(activity);
        HeapImpl.track("one", null);
        HeapImpl.track("two", null);
        // The start request plus the two tracked events.
        server.await("/ev", 3);
        // Resuming while paired sends a pageview and a screenshot.
        HeapInternal.activityResumed(activity);
        // After stopping and disabling the gesture, the second touch and track three add no /ev
        // request; only startPairing adds another start.
        HeapImpl.stopPairing();
        HeapImpl.disableDefaultPairingGesture();
        touchWithThreeFingers(activity);
        HeapImpl.track("three", null);
        HeapImpl.startPairing();
        List<Object> requests = server.await("/ev", 7);
        // Gives any extra request time to arrive, so the size check catches more than seven.
        Thread.sleep(300);
        assertEquals(7, requests.size());
        EVRequest start = (EVRequest) requests.get(0);
        assertTrue(start.hasStart());
        assertEquals("1", start.getEnvId());
        assertEquals("one", ((EVRequest) requests.get(1)).getEvent().getCustom().getName());
        assertTrue(((EVRequest) requests.get(3)).getEvent().hasPageview());
        byte[] png = ((EVRequest) requests.get(4)).getScreenshot().toByteArray();
        // A PNG file begins with one byte followed by the ASCII letters PNG.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertTrue(((EVRequest) requests.get(5)).hasStop());
        assertTrue(((EVRequest) requests.get(6)).hasStart());
    }

    private static void touchWithThreeFingers(Activity activity) {
        // Three pointers with ids 0, 1 and 2, all at the origin.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
        for (int i = 0; i < 3; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
        }
        // Dispatched through the window callback so the touch tracker attached by activityResumed
        // sees this ACTION_POINTER_DOWN with three pointers.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0,
                MotionEvent.ACTION_POINTER_DOWN, 3, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void unexpectedFailureBailsAndSendsTelemetry() throws Exception {
        init();
        // A null view makes the call throw inside the SDK, which bails rather than throwing to the
        // test.
        HeapImpl.ignore(null);
        assertTrue(HeapBailer.hasBailed());
        JSONObject log = new JSONObject((String) server.await("/telemetry", 1).get(0))
                .getJSONArray("telemetry_logs").getJSONObject(0);
        // The telemetry names the bail, mentions setTag from the failing call, and carries the env
        // id.
        assertEquals("heap bailed", log.getString("event_type"));
        assertTrue(log.getString("custom_message").contains("setTag"));
        assertEquals("1", log.getJSONObject("sdk_metadata").getString("env_id"));
        // After a bail, calls are dropped: there is no user id and no track upload.
        HeapImpl.track("after", null);
        assertNull(HeapImpl.getUserId());
        Thread.sleep(300);
        assertTrue(server.await("/track", 0).isEmpty());
    }
}
