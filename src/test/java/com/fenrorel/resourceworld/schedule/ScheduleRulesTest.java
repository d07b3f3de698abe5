/*
 * Checks schedule arithmetic. ResetScheduleCalculator finds the next weekly reset instant in a
 * zone and plans warnings for it. SchedulerTiming converts an instant into a scheduler delay in
 * ticks. ClockDriftDetector compares wall-clock progress against monotonic nanoseconds.
 */
package com.fenrorel.resourceworld.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScheduleRulesTest {
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    private final ResetScheduleCalculator calculator = new ResetScheduleCalculator();

    @Test
    void theNextResetIsTheConfiguredLocalBoundaryStrictlyAfterNow() {
        // Monday 2026-01-05 03:00 in Berlin is 02:00 UTC.
        Instant mondayEarly = Instant.parse("2026-01-05T02:00:00Z");
        assertEquals(Instant.parse("2026-01-05T03:00:00Z"),
                calculator.nextReset(DayOfWeek.MONDAY, LocalTime.of(4, 0), BERLIN, mondayEarly).toInstant());
        // When now equals the boundary exactly, the result is the following week, so the next
        // reset is strictly after now.
        assertEquals(Instant.parse("2026-01-12T03:00:00Z"),
                calculator.nextReset(DayOfWeek.MONDAY, LocalTime.of(4, 0), BERLIN, Instant.parse("2026-01-05T03:00:00Z")).toInstant());
        // Summer time: Sunday 2026-03-29 02:30 does not exist in Berlin and moves to 03:30 (01:30 UTC).
        assertEquals(Instant.parse("2026-03-29T01:30:00Z"),
                calculator.nextReset(DayOfWeek.SUNDAY, LocalTime.of(2, 30), BERLIN, Instant.parse("2026-03-28T00:00:00Z")).toInstant());
    }

    @Test
    void warningsAlreadyPastAreSkippedAndDelaysRoundUpToTicks() {
        ResourceWorldSettings.ResetSettings settings = new ResourceWorldSettings.ResetSettings(true,
                ResourceWorldSettings.ScheduleType.WEEKLY, DayOfWeek.MONDAY, LocalTime.of(4, 0), ZoneId.of("UTC"), List.of(300, 60));
        // This is 90 seconds before the 04:00 UTC reset. The 300-second warning (03:55) is already
        // past and dropped, leaving only the 60-second one at 03:59.
        Instant now = Instant.parse("2026-01-05T03:58:30Z");
        ResetScheduleCalculator.ResetSchedulePlan plan = calculator.plan(settings, now);
        assertEquals(List.of(new ResetScheduleCalculator.ResetWarning(60, Instant.parse("2026-01-05T03:59:00Z"))), plan.warnings());
        // A target at or before now still waits at least one tick.
        assertEquals(1L, SchedulerTiming.delayTicks(now, now));
        assertEquals(1L, SchedulerTiming.delayTicks(now, now.minusSeconds(5)));
        // At 50 ms per tick, 51 ms is 1.02 ticks and rounds up to 2.
        assertEquals(2L, SchedulerTiming.delayTicks(now, now.plusMillis(51)));
        // 30 seconds to the 03:59 warning gives 600 ticks.
        assertEquals(600L, SchedulerTiming.delayTicks(now, plan.warnings().get(0).fireAt()));
    }

    @Test
    void clockDriftBeyondTheToleranceOrBackwardMonotonicTimeIsReported() {
        Instant anchor = Instant.parse("2026-01-05T12:00:00Z");
        long sixtySeconds = Duration.ofSeconds(60).toNanos();
        Duration tolerance = Duration.ofSeconds(5);
        // Monotonic time shows 60 s elapsed. The wall clock at +65 s is within the 5 s tolerance,
        // +66 s exceeds it, and +54 s falls 6 s short.
        assertFalse(ClockDriftDetector.hasDrifted(anchor, 0L, anchor.plusSeconds(65), sixtySeconds, tolerance));
        assertTrue(ClockDriftDetector.hasDrifted(anchor, 0L, anchor.plusSeconds(66), sixtySeconds, tolerance));
        assertTrue(ClockDriftDetector.hasDrifted(anchor, 0L, anchor.plusSeconds(54), sixtySeconds, tolerance));
        // Monotonic time moving backward, from 10 to 5, counts as drift even with no wall-clock
        // change.
        assertTrue(ClockDriftDetector.hasDrifted(anchor, 10L, anchor, 5L, tolerance));
    }
}
