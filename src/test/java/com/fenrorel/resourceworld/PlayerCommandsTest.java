/*
 * Exercises the player command in a fresh server with one non-op player: info, enter, random
 * teleport, sethome and home, plus cancellation of warm-ups and tab completion. Assertions read
 * both the messages returned by a command and the later messages the player receives while ticks
 * pass. Assertions also read the plugin's persisted properties files.
 */
package com.fenrorel.resourceworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerCommandsTest {
    @TempDir
    Path root;
    TestServer test;
    Player alice;

    @BeforeEach
    void start() {
        test = TestServer.start(root);
        alice = test.join("alice", false);
    }

    @AfterEach
    void stop() {
        test.close();
    }

    /**
     * Shared step for tests that need the player inside the managed world first.
     */
    private void enter() {
        test.run(alice, "resource enter");
        assertSame(test.managedWorld(), alice.getWorld());
    }

    @Test
    void infoShowsEditionWorldStatusGenerationBorderAndSchedule() {
        List<String> lines = test.run(alice, "resource");
        assertEquals(8, lines.size());
        assertTrue(lines.contains("[Resource] Edition: Free"));
        assertTrue(lines.contains("[Resource] Status: OPEN"));
        assertTrue(lines.contains("[Resource] Generation: 1"));
        assertTrue(lines.contains("[Resource] Border: 4000 blocks"));
        assertTrue(lines.get(6).startsWith("[Resource] Reset schedule: WEEKLY · MONDAY 04:00"));
        assertTrue(lines.get(7).startsWith("[Resource] Next reset: Mon "));
        assertEquals(lines.subList(1, 8), test.console("resource info").subList(1, 8));
    }

    @Test
    void enterTeleportsToTheArrival() {
        List<String> lines = test.run(alice, "resource enter");
        assertEquals(List.of("[Resource] Welcome to the Resource World."), lines);
        Location arrival = alice.getLocation();
        assertSame(test.managedWorld(), arrival.getWorld());
        assertEquals(test.state().arrivalLocation().orElseThrow().x(), arrival.getX());
        assertEquals(List.of("[Resource] Only players can do that."), test.console("resource enter"));
    }

    @Test
    void rtpWarmsUpSearchesTeleportsInsideTheRingAndStartsACooldown() {
        assertEquals(List.of("[Resource] Random teleport in 5 seconds. Do not move."), test.run(alice, "resource rtp"));
        // A second request while the first warm-up runs is refused rather than queued.
        assertEquals(List.of("[Resource] A random teleport is already pending."), test.run(alice, "resource rtp"));
        // At 20 ticks per second, 100 ticks cover the 5-second warm-up.
        test.tick(100);
        assertTrue(alice.messages().contains("[Resource] You were teleported to a random spot."));
        Location spot = alice.getLocation();
        assertSame(test.managedWorld(), spot.getWorld());
        // The spot must lie in a ring around x 0, z 0. For example, x 1200 and z 900 give a
        // distance of 1500, which is inside 100 to 1900.
        double distance = Math.hypot(spot.getX(), spot.getZ());
        assertTrue(distance >= 100 && distance <= 1900, "distance " + distance);
        // The cooldown is stored under the key player. followed by the player's UUID.
        assertTrue(test.properties("rtp-cooldowns.properties").containsKey("player." + alice.getUniqueId()));
        assertTrue(test.run(alice, "resource rtp").get(0).startsWith("[Resource] You can use random teleport again in 30"));
    }

    @Test
    void sethomeWorksOnlyInsideTheOpenWorld() {
        assertEquals(List.of("[Resource] You can only set a home in the open Resource World."), test.run(alice, "resource sethome"));
        enter();
        assertEquals(List.of("[Resource] Home set."), test.run(alice, "resource sethome"));
        // Homes are stored as indexed entries, starting at index 0, each with the owner's id and
        // the generation it was set in.
        assertEquals(alice.getUniqueId().toString(), test.properties("homes.properties").getProperty("home.0.player-id"));
        assertEquals("1", test.properties("homes.properties").getProperty("home.0.generation"));
    }

    @Test
    void homeWarmsUpTeleportsHomeAndExpiresAfterAReset() {
        assertEquals(List.of("[Resource] You have no home in this Resource World."), test.run(alice, "resource home"));
        enter();
        Location home = alice.getLocation();
        test.run(alice, "resource sethome");
        // Leaving the world first makes the home teleport observable as a change of world and
        // position.
        alice.teleportAsync(test.server.primaryWorld().getSpawnLocation(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        assertEquals(List.of("[Resource] Teleporting home in 5 seconds. Do not move."), test.run(alice, "resource home"));
        test.tick(100);
        assertEquals("[Resource] Welcome home.", alice.messages().get(alice.messages().size() - 1));
        assertEquals(home.getX(), alice.getLocation().getX());
        assertSame(test.managedWorld(), alice.getWorld());

        test.console("resourceadmin reset");
        test.console("resourceadmin reset confirm");
        test.tick(10);
        // After the reset, the home from generation 1 is reported as expired and deleted, so
        // home.count drops to 0.
        assertEquals(List.of("[Resource] Your home was in an older Resource World and has expired."), test.run(alice, "resource home"));
        assertEquals("0", test.properties("homes.properties").getProperty("home.count"));
    }

    @Test
    void movingDamageAndLeavingCancelWarmups() {
        enter();
        test.run(alice, "resource rtp");
        Location here = alice.getLocation();
        // A 0.01 block step stays below the movement threshold. A 0.3 block step exceeds it and
        // cancels the RTP warm-up.
        test.server.move(alice, new Location(here.getWorld(), here.getX() + 0.01, here.getY(), here.getZ()));
        assertFalse(alice.messages().contains("[Resource] Random teleport cancelled because you moved."));
        test.server.move(alice, new Location(here.getWorld(), here.getX() + 0.3, here.getY(), here.getZ()));
        assertTrue(alice.messages().contains("[Resource] Random teleport cancelled because you moved."));

        test.run(alice, "resource sethome");
        test.run(alice, "resource home");
        test.server.damage(alice);
        assertTrue(alice.messages().contains("[Resource] Home teleport cancelled because you took damage."));

        test.run(alice, "resource home");
        // Quitting clears the pending home warm-up. The rejoined player is a new Player object,
        // and a fresh request gets a normal warm-up.
        test.server.quit(alice);
        Player back = test.join("alice", false);
        assertNotSame(alice, back);
        assertEquals(List.of("[Resource] Teleporting home in 5 seconds. Do not move."), test.run(back, "resource home"));
    }

    @Test
    void tabCompletionFollowsPermissions() {
        // Player subcommands come back in alphabetical order and are filtered by the typed prefix.
        assertEquals(List.of("enter", "home", "info", "rtp", "sethome"), test.server.tabComplete(alice, "resource "));
        assertEquals(List.of("rtp"), test.server.tabComplete(alice, "resource r"));
        // Without the admin permission, no admin subcommands are offered.
        assertEquals(List.of(), test.server.tabComplete(alice, "resourceadmin "));
        assertEquals(List.of("status", "reset", "open", "close", "setspawn", "reload"),
                test.server.tabComplete(test.server.getConsoleSender(), "resourceadmin "));
        assertEquals(List.of("confirm"), test.server.tabComplete(test.server.getConsoleSender(), "resourceadmin reset c"));
    }
}
