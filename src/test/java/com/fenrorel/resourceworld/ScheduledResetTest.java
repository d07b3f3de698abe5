/*
 * Schedules a reset three minutes after the real current time in UTC, with custom warnings, then
 * ticks the server through the warnings and the reset. The test checks that a player inside is
 * moved out, the generation advances, and another reset is scheduled afterwards.
 */
package com.fenrorel.resourceworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScheduledResetTest {
    @TempDir
    Path root;

    @Test
    void warningsAreBroadcastThenTheResetRunsAndTheNextIsArmed() {
        // Seconds are truncated so the configured time string and the expected instant match
        // exactly.
        ZonedDateTime at = ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(3).truncatedTo(ChronoUnit.SECONDS);
        TestServer.writeConfig(root, config -> config
                .replace("day: MONDAY", "day: " + at.getDayOfWeek())
                .replace("time: \"04:00\"", "time: \"" + at.toLocalTime() + "\"")
                .replace("timezone: SYSTEM", "timezone: UTC")
                .replace("warnings-seconds: [3600, 600, 60, 10]", "warnings-seconds: [3600, 120, 10]"));
        try (TestServer test = TestServer.start(root)) {
            Player alice = test.join("alice", false);
            test.run(alice, "resource enter");
            assertEquals(at.toInstant(), test.plugin.adminNextReset().orElseThrow());

            test.tick(20 * 70);
            // Index 0 is the welcome line from enter, so the first warning after it must be the
            // two-minute one.
            assertEquals(List.of("[Resource] The Resource World resets in 2 minutes."), alice.messages().subList(1, 2));
            test.tick(20 * 120);
            assertTrue(alice.messages().contains("[Resource] The Resource World resets in 10 seconds."));
            test.tick(20 * 15);
            assertTrue(alice.messages().contains("[Resource] The Resource World has been reset."));
            assertSame(test.server.primaryWorld(), alice.getWorld());
            assertEquals(2L, test.state().activeGeneration());
            // After the reset runs, a following reset is scheduled at once.
            assertTrue(test.plugin.adminNextReset().isPresent());
        }
    }
}
