/*
 * Checked SDK error carrying either a message or a wrapped cause.
 */
package com.briravik.android.core;

public class HeapException extends Exception {

    public HeapException(String message) {
        super(message);
    }

    public HeapException(Throwable cause) {
        super(cause);
    }
}
