/*
 * Supplies numeric ids; RandomIdGenerator draws them from SecureRandom.
 */
package com.briravik.android.internal;

public interface IdGenerator {
    long nextId();
}
