/*
 * Immutable message for the in-process publish and subscribe bus: a type plus an optional class
 * name, which forType leaves null.
 */
package com.briravik.android.core;

public class MessagePayload {

    public enum Type {
        ACTIVITY_TRANSITION_COMPLETED,
        APP_BACKGROUNDED,
        APP_FOREGROUNDED,
        FRAGMENT_TRANSITION_COMPLETED,
        INIT_COMPLETED
    }

    private final Type type;
    private final String className;

    /**
     * AppState reads the class name only for ACTIVITY_TRANSITION_COMPLETED, where it becomes the
     * current activity.
     */
    public MessagePayload(Type type, String className) {
        this.type = type;
        this.className = className;
    }

    public static MessagePayload forType(Type type) {
        return new MessagePayload(type, null);
    }

    public Type getType() {
        return type;
    }

    public String getClassName() {
        return className;
    }
}
