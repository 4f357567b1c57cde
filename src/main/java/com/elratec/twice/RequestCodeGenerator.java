package com.elratec.twice;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so that equal intents are not shared.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return nextCode.getAndIncrement();
    }
}
