package com.lordelia.jefactotymp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ for the life of the process.
 */
final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return nextId.getAndIncrement();
    }
}
