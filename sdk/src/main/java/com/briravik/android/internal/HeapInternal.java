/*
 * Static entry points that turn app calls and lifecycle callbacks into SDK actions. Identity, env
 * id and event calls work on the AppState, builders and Persist passed to them. Lifecycle and
 * click calls use the capture and touch tracker set earlier through setCapture and
 * setTouchTracker, and publish messages through one shared MessagePublisher. Those calls all go
 * through whileRunning, so a throwable they raise bails the SDK instead of reaching the app.
 */
package com.briravik.android.internal;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.briravik.__shaded__.com.google.protobuf.Empty;
import com.briravik.android.core.HeapAssert;
import com.briravik.android.core.HeapBailer;
import com.briravik.android.core.HeapException;
import com.briravik.android.core.MessagePayload;
import com.briravik.android.core.MessagePublisher;
import com.briravik.android.core.Persist;
import com.briravik.android.core.ProtobufRequestSender;
import com.briravik.android.eventdef.WindowCallbackTouchTracker;

import java.util.Map;

// The work behind HeapImpl's calls, and the activity, fragment and click calls that the
// build-time instrumentor adds to apps.
public final class HeapInternal {

    private static final String TAG = "Heap";
    private static final MessagePublisher publisher = new MessagePublisher() {};

    private static volatile SimpleCapture capture;
    private static volatile WindowCallbackTouchTracker touchTracker;
    /**
     * Count of activities started and not yet stopped, read and changed only under the
     * HeapInternal.class lock; its step from 0 to 1 marks foreground and its step from 1 to 0
     * marks background.
     */
    private static int startedActivities = 0;

    private HeapInternal() {
    }

    public static void setCapture(SimpleCapture simpleCapture) {
        capture = simpleCapture;
    }

    public static void setTouchTracker(WindowCallbackTouchTracker tracker) {
        touchTracker = tracker;
    }

    // A user that has another identity already is first replaced by a new one.
    public static synchronized void identify(String identity, AppState appState,
            ProtobufRequestSender<UserMigrationProtos.UserMigration, Empty> identifySender,
            ProtobufRequestSender<UserPropertiesProtos.UserProperties, Empty> userPropsSender) {
        // A null or empty identity is ignored and the current one kept.
        if (identity == null || identity.isEmpty()) {
            return;
        }
        String current = appState.getUserInfo().getIdentity();
        // Identifying again as the same identity changes nothing and sends nothing.
        if (identity.equals(current)) {
            return;
        }
        try {
            // An empty current identity means an anonymous user, who keeps their user id.
            // Otherwise resetIdentity makes a new user and sends its initial properties, so the
            // migration below starts from that new user id.
            if (!current.isEmpty()) {
                appState.resetIdentity();
                appState.sendInitialUserProperties(userPropsSender);
            }
            UserMigrationProtos.UserMigration migration =
                    UserMigrationProtos.UserMigration.newBuilder()
                            .setEnvId(appState.getEnvId())
                            .setFromUserId(appState.getUserInfo().getId().getValue())
                            .setToIdentity(identity)
                            .build();
            appState.setIdentity(identity);
            appState.sendInBackground(identifySender, migration);
        } catch (HeapException e) {
            Log.w(TAG, "Failed to identify: " + e);
        }
    }

    public static void setEnvId(String environmentId, AppState appState,
            ProtobufRequestSender<UserPropertiesProtos.UserProperties, Empty> userPropsSender) {
        // A rejected env id leaves state unchanged and sends no user properties.
        try {
            appState.setEnvId(environmentId);
        } catch (HeapException e) {
            Log.w(TAG, "Ignoring call to Heap.setEnvId: " + e);
            return;
        }
        appState.sendInitialUserProperties(userPropsSender);
    }

    public static void track(String name, Map<String, String> properties,
            CustomEventBuilder customEventBuilder, Persist persist) {
        // An exception from building reaches the caller, and nothing is persisted then.
        persist.persist(customEventBuilder.build(name, properties));
    }

    public static void frameworkAutocaptureEvent(String sourceName, String triggerType,
            Map<String, String> sourceProperties, SourceEventBuilder sourceEventBuilder,
            Persist persist) {
        persist.persist(sourceEventBuilder.buildAutocapture(sourceName, triggerType,
                sourceProperties));
    }

    public static void frameworkTrack(String triggerId, Map<String, String> triggerProperties,
            String sourceName, Map<String, String> sourceProperties,
            SourceEventBuilder sourceEventBuilder, Persist persist) {
        persist.persist(sourceEventBuilder.buildTrack(triggerId, triggerProperties, sourceName,
                sourceProperties));
    }

    public static void activityStarted(Activity activity) {
        whileRunning(() -> {
            synchronized (HeapInternal.class) {
                // Post-increment tests the old count: the first start sees 0 and publishes
                // foregrounded, while a second start sees 1 and returns.
                if (startedActivities++ > 0) {
                    return;
                }
            }
            publisher.publish(MessagePayload.forType(MessagePayload.Type.APP_FOREGROUNDED));
        });
    }

    public static void activityStopped(Activity activity) {
        whileRunning(() -> {
            synchronized (HeapInternal.class) {
                // A stop while the count is 0, such as one whose start came before init completed,
                // is ignored so the count never goes negative. Otherwise a count of 2 becomes 1
                // and returns, and 1 becomes 0 and publishes backgrounded.
                if (startedActivities == 0 || --startedActivities > 0) {
                    return;
                }
            }
            publisher.publish(MessagePayload.forType(MessagePayload.Type.APP_BACKGROUNDED));
        });
    }

    public static void activityResumed(Activity activity) {
        whileRunning(() -> {
            // The touch tracker is attached to each resumed window, and a new activity clears the
            // fragment name left by the previous one.
            touchTracker.track(activity.getWindow());
            FragmentState.INSTANCE.setCurrentFragment(null);
            publisher.publish(new MessagePayload(
                    MessagePayload.Type.ACTIVITY_TRANSITION_COMPLETED,
                    activity.getClass().getName()));
        });
    }

    // For a platform or a support library fragment.
    public static void fragmentResumed(Object fragment) {
        whileRunning(() -> {
            FragmentState.INSTANCE.setCurrentFragment(fragment.getClass().getName());
            publisher.publish(new MessagePayload(
                    MessagePayload.Type.FRAGMENT_TRANSITION_COMPLETED,
                    fragment.getClass().getName()));
        });
    }

    public static void viewClicked(View view) {
        whileRunning(() -> capture.captureClick(view));
    }

    // Instrumentor calls run once init has completed and until the SDK bails; a failure bails.
    private static void whileRunning(Runnable call) {
        HeapControl control = HeapControlImpl.INSTANCE;
        if (control.hasBailed() || !control.isInitComplete()) {
            return;
        }
        try {
            call.run();
        } catch (ThreadDeath t) {
            // ThreadDeath is rethrown so stopping the thread still works; every other throwable
            // goes to HeapAssert.fail and then HeapBailer.bail.
            throw t;
        } catch (Throwable t) {
            HeapAssert.fail(t);
            HeapBailer.bail(t);
        }
    }
}
