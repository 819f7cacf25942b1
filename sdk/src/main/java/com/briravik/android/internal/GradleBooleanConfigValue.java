/*
 * A build-set flag that can be on, off, or not given at all.
 */
package com.briravik.android.internal;

public enum GradleBooleanConfigValue {
    TRUE,
    FALSE,
    UNSET
}
