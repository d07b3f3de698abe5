/*
 * Checks the placeholder expansion through PlaceholderAPI for a joined player, first on a fresh
 * open world and then after a home is set and the world is closed. Ticks pass before each read.
 */
package com.fenrorel.resourceworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaceholderTest {
    @TempDir
    Path root;

    @Test
    void placeholdersServeWorldStateScheduleAndHomes() {
        try (TestServer test = TestServer.start(root)) {
            Player alice = test.join("alice", false);
            test.tick(100);
            assertEquals("resource OPEN true false 0", PlaceholderAPI.setPlaceholders(alice,
                    "%dratariaresourceworld_world% %dratariaresourceworld_state% %dratariaresourceworld_open% "
                            + "%dratariaresourceworld_has_home% %dratariaresourceworld_homes%"));
            long seconds = Long.parseLong(PlaceholderAPI.setPlaceholders(alice, "%dratariaresourceworld_next_reset_seconds%"));
            // The default schedule is weekly, so the countdown must be positive and no longer than
            // 604800 seconds.
            assertTrue(seconds > 0 && seconds <= 7 * 24 * 3600, "seconds " + seconds);

            test.run(alice, "resource enter");
            // After sethome, has_home turns true and the count becomes 1. After close, the state
            // and open values flip.
            test.run(alice, "resource sethome");
            test.console("resourceadmin close");
            test.tick(100);
            assertEquals("CLOSED false true 1", PlaceholderAPI.setPlaceholders(alice,
                    "%dratariaresourceworld_state% %dratariaresourceworld_open% "
                            + "%dratariaresourceworld_has_home% %dratariaresourceworld_homes%"));
        }
    }
}
