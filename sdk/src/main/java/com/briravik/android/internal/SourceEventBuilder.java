/*
 * Builds events for frameworks that report their own events. Both kinds start from
 * appState.newEvent and carry a Source with its name and optional properties. Autocapture events
 * add a trigger type. Tracked events add a trigger id and copy the trigger properties into the
 * event's own properties.
 */
package com.briravik.android.internal;

import java.util.Map;

public class SourceEventBuilder {

    private final AppState appState;

    public SourceEventBuilder(AppState appState) {
        this.appState = appState;
    }

    public EventProtos.Event buildAutocapture(String sourceName, String triggerType,
            Map<String, String> sourceProperties) {
        return appState.newEvent()
                .setSource(source(sourceName, sourceProperties).setTriggerType(triggerType))
                .build();
    }

    public EventProtos.Event buildTrack(String triggerId, Map<String, String> triggerProperties,
            String sourceName, Map<String, String> sourceProperties) {
        EventProtos.Event.Builder event = appState.newEvent()
                .setSource(source(sourceName, sourceProperties).setTriggerId(triggerId));
        // Null maps are skipped rather than passed to putAll.
        if (triggerProperties != null) {
            event.putAllProperties(triggerProperties);
        }
        return event.build();
    }

    private static EventProtos.Event.Source.Builder source(String sourceName,
            Map<String, String> sourceProperties) {
        // The name is checked before anything is built, so a bad source name throws to the caller.
        CustomEventBuilder.checkName(sourceName, "source");
        EventProtos.Event.Source.Builder source =
                EventProtos.Event.Source.newBuilder().setName(sourceName);
        if (sourceProperties != null) {
            source.putAllSourceProperties(sourceProperties);
        }
        return source;
    }
}
