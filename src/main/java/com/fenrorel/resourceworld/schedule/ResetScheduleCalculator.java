/*
 * Computes the next weekly reset and the warnings still ahead of it, using only the time the
 * caller passes in. The settings overload of nextReset unpacks day, time and zone into the
 * explicit overload. plan calls nextReset and turns each configured warnings offset into an
 * absolute fire instant, dropping any that have already passed. The two nested records check their
 * fields and keep the warning list as an unmodifiable copy.
 */
package com.fenrorel.resourceworld.schedule;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Pure calculator for the next configured reset boundary. */
public final class ResetScheduleCalculator {
    public ZonedDateTime nextReset(ResourceWorldSettings.ResetSettings settings, Instant now) {
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(now, "now");
        return nextReset(settings.day(), settings.time(), settings.zoneId(), now);
    }

    public ZonedDateTime nextReset(DayOfWeek resetDay, LocalTime resetTime, ZoneId zoneId, Instant now) {
        Objects.requireNonNull(resetDay, "resetDay");
        Objects.requireNonNull(resetTime, "resetTime");
        Objects.requireNonNull(zoneId, "zoneId");
        Objects.requireNonNull(now, "now");

        ZonedDateTime localNow = now.atZone(zoneId);
        // nextOrSame keeps today's date when today is already the reset day, so a reset later
        // today is found without skipping a week.
        LocalDate candidateDate = localNow.toLocalDate().with(TemporalAdjusters.nextOrSame(resetDay));
        ZonedDateTime candidate = ZonedDateTime.of(candidateDate, resetTime, zoneId);
        // Strict isAfter means a reset at exactly now moves to next week; for example, Monday
        // 10:00 with a Monday 09:00 reset gives the following Monday 09:00.
        if (!candidate.toInstant().isAfter(now)) {
            candidate = ZonedDateTime.of(candidateDate.plusWeeks(1), resetTime, zoneId);
        }
        return candidate;
    }

    public ResetSchedulePlan plan(ResourceWorldSettings.ResetSettings settings, Instant now) {
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(now, "now");
        ZonedDateTime reset = nextReset(settings, now);
        Instant resetInstant = reset.toInstant();

        List<ResetWarning> warnings = new ArrayList<>();
        // A zero or negative offset puts the fire instant at or after the reset, which is after
        // now, so the ResetWarning constructor throws IllegalArgumentException.
        for (int secondsBefore : settings.warningsSeconds()) {
            Instant warningInstant = resetInstant.minusSeconds(secondsBefore);
            // Warnings whose fire time has already passed are skipped.
            if (warningInstant.isAfter(now)) {
                warnings.add(new ResetWarning(secondsBefore, warningInstant));
            }
        }
        return new ResetSchedulePlan(reset, List.copyOf(warnings));
    }

    public record ResetSchedulePlan(ZonedDateTime resetAt, List<ResetWarning> warnings) {
        public ResetSchedulePlan {
            Objects.requireNonNull(resetAt, "resetAt");
            warnings = List.copyOf(Objects.requireNonNull(warnings, "warnings"));
        }
    }

    public record ResetWarning(int secondsBeforeReset, Instant fireAt) {
        public ResetWarning {
            if (secondsBeforeReset <= 0) {
                throw new IllegalArgumentException("secondsBeforeReset must be positive.");
            }
            Objects.requireNonNull(fireAt, "fireAt");
        }
    }
}
