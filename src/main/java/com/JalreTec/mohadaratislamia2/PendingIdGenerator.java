package com.JalreTec.mohadaratislamia2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Two PendingIntents for the same component and action that
 * differ only in extras are the same one unless their request codes differ, so each gets a fresh
 * code. Codes start above the small fixed ones used elsewhere.
 */
public final class PendingIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private PendingIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
