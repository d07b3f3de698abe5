/*
 * Picks world seeds. An initial seed is any random long, a replacement keeps drawing until it
 * differs from the previous seed, and a prepared seed is returned unchanged. The overloads taking
 * a LongSupplier let callers supply the source of values.
 */
package com.fenrorel.resourceworld.world;

import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.LongSupplier;

/** Seed selection rules for fresh generations. */
final class GenerationSeedSelection {
    private GenerationSeedSelection() {
    }

    static long randomInitial() {
        return randomInitial(ThreadLocalRandom.current()::nextLong);
    }

    static long randomReplacement(long previousSeed) {
        return randomReplacement(previousSeed, ThreadLocalRandom.current()::nextLong);
    }

    static long prepared(long preparedSeed) {
        return preparedSeed;
    }

    static long randomInitial(LongSupplier source) {
        return Objects.requireNonNull(source, "source").getAsLong();
    }

    /**
     * Draws repeatedly until the value differs from previousSeed. With a random source a repeat is
     * rare, so one draw is usual.
     */
    static long randomReplacement(long previousSeed, LongSupplier source) {
        Objects.requireNonNull(source, "source");
        long candidate;
        do {
            candidate = source.getAsLong();
        } while (candidate == previousSeed);
        return candidate;
    }
}
