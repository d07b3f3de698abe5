/*
 * Checks the guards that keep players out of a closed or outdated managed world, using one non-op
 * player joined before each test. Teleports, portals, rejoins, bed spawns and respawns are each
 * routed through the server, and the player's final world and received messages are asserted.
 * Closing, opening and resetting are done through console admin commands.
 */
package com.fenrorel.resourceworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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

class GuardsTest {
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

    @Test
    void teleportsAndPortalsIntoAClosedWorldAreCancelled() {
        test.console("resourceadmin close");
        Location inside = test.managedWorld().getSpawnLocation();
        // The future completes with false because the teleport event was cancelled.
        assertFalse(alice.teleportAsync(inside, PlayerTeleportEvent.TeleportCause.PLUGIN).join());
        test.server.portal(alice, inside);
        assertSame(test.server.primaryWorld(), alice.getWorld());
        // One closed notice arrives for the blocked teleport and one for the blocked portal.
        assertEquals(List.of("[Resource] The Resource World is closed.", "[Resource] The Resource World is closed."), alice.messages());
        test.console("resourceadmin open");
        test.server.portal(alice, inside);
        assertSame(test.managedWorld(), alice.getWorld());
    }

    @Test
    void joiningAClosedWorldOrAnOlderGenerationMovesThePlayerOut() {
        test.run(alice, "resource enter");
        test.console("resourceadmin close");
        // The player quits while inside the world, and the world is then closed, so the rejoin
        // finds them in a world that is no longer open.
        test.server.quit(alice);
        Player back = test.join("alice", false);
        assertEquals(List.of("[Resource] The Resource World is closed."), back.messages());
        // The notice arrives on join, but the move out happens only after the extra ticks.
        test.tick(2);
        assertSame(test.server.primaryWorld(), back.getWorld());

        test.console("resourceadmin open");
        test.run(back, "resource enter");
        test.server.quit(back);
        // A reset while the player is offline leaves them saved in the previous generation, which
        // the rejoin detects.
        test.console("resourceadmin reset");
        test.console("resourceadmin reset confirm");
        test.tick(10);
        Player stale = test.join("alice", false);
        assertEquals(List.of("[Resource] That Resource World was reset; you were moved out."), stale.messages());
        test.tick(2);
        assertSame(test.server.primaryWorld(), stale.getWorld());
    }

    @Test
    void bedSpawnsInsideAreRefusedAndRespawnsInsideRedirected() {
        test.run(alice, "resource enter");
        test.server.bed(alice);
        // The bed does not become a respawn point, so the respawn location stays null.
        assertNull(alice.getRespawnLocation());
        assertTrue(alice.messages().contains("[Resource] You cannot set your spawn in the Resource World."));
        test.server.respawn(alice);
        assertSame(test.server.primaryWorld(), alice.getWorld());
        assertTrue(alice.messages().contains("[Resource] You respawned outside the Resource World."));
    }
}
