package com.briravik.android.core;

/**
 * An expected failure, such as a network error or a missing setting.
 */
public class HeapException extends Exception {

    public HeapException(String message) {
        super(message);
    }

    public HeapException(Throwable cause) {
        super(cause);
    }
}
