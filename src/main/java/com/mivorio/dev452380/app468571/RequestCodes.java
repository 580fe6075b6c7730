package com.mivorio.dev452380.app468571;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: a fresh value per call. */
public class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    public static int next() {
        return counter.incrementAndGet();
    }
}
