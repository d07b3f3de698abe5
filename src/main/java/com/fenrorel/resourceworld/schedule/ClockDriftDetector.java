package com.fenrorel.resourceworld.schedule;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/** Pure system-clock drift detection used by the reset scheduler. */
public final class ClockDriftDetector {
    private ClockDriftDetector() {
    }

    /**
     * Detects when the operating-system wall clock no longer corresponds to the
     * monotonic clock used by active Bukkit timers. Differences inside the
     * tolerance are ignored; larger changes are reported as drift.
     */
    public static boolean hasDrifted(Instant anchoredWallClock, long anchoredNanoTime, Instant currentWallClock, long currentNanoTime, Duration tolerance) {
        Objects.requireNonNull(anchoredWallClock, "anchoredWallClock");
        Objects.requireNonNull(currentWallClock, "currentWallClock");
        Objects.requireNonNull(tolerance, "tolerance");
        if (tolerance.isNegative()) {
            throw new IllegalArgumentException("Clock drift tolerance must not be negative.");
        }

        final long elapsedNanos;
        try {
            // Math.subtractExact throws instead of wrapping, so two nanoTime readings too far
            // apart to subtract count as drift.
            elapsedNanos = Math.subtractExact(currentNanoTime, anchoredNanoTime);
        } catch (ArithmeticException exception) {
            return true;
        }
        if (elapsedNanos < 0L) {
            // Monotonic time should not move backwards. Treat an impossible reading
            // as drift so schedules are recalculated from current wall-clock time.
            return true;
        }

        final Instant expectedWallClock;
        try {
            expectedWallClock = anchoredWallClock.plusNanos(elapsedNanos);
        } catch (RuntimeException exception) {
            // The expected wall clock is outside Instant's representable range;
            // treat it as drift.
            return true;
        }
        // abs() makes a wall clock set forward and one set backward count alike. Example: anchored
        // at 12:00:00, 60 s of nanoTime elapsed, wall clock now reads 12:01:06; expected is
        // 12:01:00, so drift is 6 s and exceeds a 5 s tolerance.
        Duration drift = Duration.between(expectedWallClock, currentWallClock).abs();
        // Strictly greater, so drift exactly equal to the tolerance is not reported.
        return drift.compareTo(tolerance) > 0;
    }
}
