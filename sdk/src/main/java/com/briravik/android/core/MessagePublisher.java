/*
 * The default publish delivers a payload synchronously, on the caller's thread, to each subscriber
 * registered for its type.
 */
package com.briravik.android.core;

public interface MessagePublisher {

    default void publish(MessagePayload payload) {
        for (MessageSubscriber subscriber : MessageSubscriber.subscribersOf(payload.getType())) {
            subscriber.onMessage(payload);
        }
    }
}
