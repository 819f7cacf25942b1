/*
 * Subscribers live in one static map from type to list, shared by the whole process; subscribeTo
 * adds to it and MessagePublisher.publish reads it.
 */
package com.briravik.android.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public interface MessageSubscriber {

    Map<MessagePayload.Type, List<MessageSubscriber>> SUBSCRIBERS = new ConcurrentHashMap<>();

    void onMessage(MessagePayload payload);

    default MessageSubscriber subscribeTo(MessagePayload.Type type) {
        subscribersOf(type).add(this);
        return this;
    }

    default void unsubscribeFromAll() {
        for (List<MessageSubscriber> subscribers : SUBSCRIBERS.values()) {
            subscribers.remove(this);
        }
    }

    static List<MessageSubscriber> subscribersOf(MessagePayload.Type type) {
        // Copy-on-write lists let publish iterate a snapshot while others subscribe or
        // unsubscribe; subscribing twice adds two entries, and each remove drops one per type.
        return SUBSCRIBERS.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
    }
}
