package com.fenrorel.resourceworld.schedule;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/** Converts instants to Bukkit tick delays. */
final class SchedulerTiming {
    private SchedulerTiming() {
    }

    static long delayTicks(Instant now, Instant target) {
        Objects.requireNonNull(now, "now");
        Objects.requireNonNull(target, "target");
        long millis = Math.max(0L, Duration.between(now, target).toMillis());
        // A target at or before now gives 1 tick, so the task runs on the next tick and is not
        // dropped.
        if (millis == 0L) {
            return 1L;
        }
        // Round up so a warning/reset never fires earlier than configured.
        return Math.max(1L, (millis + 49L) / 50L);
    }
}
