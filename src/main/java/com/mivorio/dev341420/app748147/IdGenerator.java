package com.mivorio.dev341420.app748147;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes and notification ids that are unique while the app runs. */
public final class IdGenerator {

    private static final AtomicInteger next = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int nextId() {
        return next.getAndIncrement();
    }
}
