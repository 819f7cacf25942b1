package com.briravik.android.internal;

import java.security.SecureRandom;

/**
 * Random ids that fit in 53 bits, so that they survive a trip through a JavaScript number.
 */
public class RandomIdGenerator implements IdGenerator {

    private final SecureRandom random = new SecureRandom();

    @Override
    public long nextId() {
        return random.nextLong() & ((1L << 53) - 1);
    }
}
