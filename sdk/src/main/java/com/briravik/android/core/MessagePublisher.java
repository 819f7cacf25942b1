package com.briravik.android.core;

public interface MessagePublisher {

    /**
     * Hands the payload to every subscriber of its type.
     */
    default void publish(MessagePayload payload) {
        for (MessageSubscriber subscriber : MessageSubscriber.subscribersOf(payload.getType())) {
            subscriber.onMessage(payload);
        }
    }
}
