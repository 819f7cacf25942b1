/*
 * Draws ids from SecureRandom and masks off the sign bit, so each is non-negative; for example -1
 * becomes Long.MAX_VALUE.
 */
package com.briravik.android.internal;

import java.security.SecureRandom;

public class RandomIdGenerator implements IdGenerator {

    private final SecureRandom random = new SecureRandom();

    @Override
    public long nextId() {
        return random.nextLong() & Long.MAX_VALUE;
    }
}
