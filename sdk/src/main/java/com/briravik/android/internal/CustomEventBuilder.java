/*
 * Turns a name and optional properties into a custom event on top of AppState.newEvent, which
 * supplies ids, user, session and the shared event properties.
 */
package com.briravik.android.internal;

import java.util.Map;

public class CustomEventBuilder {

    private final AppState appState;

    public CustomEventBuilder(AppState appState) {
        this.appState = appState;
    }

    /**
     * A custom event; its own properties win over the event properties of the same key.
     */
    public EventProtos.Event build(String name, Map<String, String> properties) {
        checkName(name, "event");
        EventProtos.Event.Builder event = appState.newEvent()
                .setCustom(EventProtos.Event.Custom.newBuilder().setName(name));
        if (properties != null) {
            // Put after the shared ones, so with shared plan=basic and given plan=pro the event
            // holds plan=pro; null adds nothing.
            event.putAllProperties(properties);
        }
        return event.build();
    }

    static void checkName(String name, String what) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("The " + what + " name must not be null or empty.");
        }
    }
}
