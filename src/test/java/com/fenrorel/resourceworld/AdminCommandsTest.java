/*
 * Drives the admin command through the console and through joined players on a freshly started
 * server, asserting both the messages returned and the persisted state. Each test gets its own
 * temporary root: @BeforeEach starts the plugin there and @AfterEach stops it. Files written in
 * one test therefore never leak into another. The tests cover the status report, the two-step
 * reset, closing and opening, setting the arrival, and reloading with and without a
 * world-affecting change.
 */
package com.fenrorel.resourceworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.resourceworld.lifecycle.ResourceWorldState;
import com.fenrorel.resourceworld.persistence.AtomicFileStore;
import com.fenrorel.resourceworld.world.WorldOwnershipMarkerStore;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandsTest {
    @TempDir
    Path root;
    TestServer test;

    @BeforeEach
    void start() {
        test = TestServer.start(root);
    }

    @AfterEach
    void stop() {
        test.close();
    }

    @Test
    void statusReportsStateGenerationRuntimeAndNextReset() {
        // The first five status lines are fixed for a fresh start. The sixth depends on the clock,
        // so only its prefix is checked.
        List<String> lines = test.console("resourceadmin status");
        assertEquals(List.of("[Resource] Resource World status", "[Resource] State: OPEN", "[Resource] Generation: 1",
                "[Resource] Runtime ready: true", "[Resource] Reset transaction: none"), lines.subList(0, 5));
        assertTrue(lines.get(5).startsWith("[Resource] Next reset: "));
        // A player joined without op lacks the admin permission and gets the refusal instead of
        // the report.
        Player alice = test.join("alice", false);
        assertEquals(List.of("[Resource] You do not have permission."), test.run(alice, "resourceadmin status"));
    }

    @Test
    void resetNeedsConfirmationThenReplacesTheWorldAndTellsEveryone() {
        Player alice = test.join("alice", false);
        test.run(alice, "resource enter");
        World old = test.managedWorld();
        // Confirming before anything is armed is refused, which proves that confirm alone never
        // starts a reset.
        assertEquals(List.of("[Resource] No reset is waiting for confirmation. Run /resourceadmin reset first."),
                test.console("resourceadmin reset confirm"));
        test.console("resourceadmin reset");
        assertEquals(List.of("[Resource] Resource World reset started."), test.console("resourceadmin reset confirm"));
        // Ten ticks let the reset run to completion. The player who was inside ends up in the
        // primary world with the reset notice.
        test.tick(10);
        assertSame(test.server.primaryWorld(), alice.getWorld());
        assertTrue(alice.messages().contains("[Resource] The Resource World has been reset."));
        World replacement = test.managedWorld();
        // The replacement is a new world with a different seed. The stored generation moves from 1
        // to 2, and the world is open again.
        assertNotEquals(old.getSeed(), replacement.getSeed());
        assertEquals(2L, test.state().activeGeneration());
        assertEquals(ResourceWorldState.OPEN, test.state().worldState());
        // The ownership marker written into the replacement world's folder carries the new
        // generation number.
        assertEquals(2L, new WorldOwnershipMarkerStore(new AtomicFileStore()).load(replacement.getWorldPath()).orElseThrow().generation());
        test.run(alice, "resource enter");
        assertSame(replacement, alice.getWorld());
    }

    @Test
    void closeAndOpenToggleEntry() {
        Player alice = test.join("alice", false);
        assertEquals(List.of("[Resource] Resource World closed."), test.console("resourceadmin close"));
        assertEquals(ResourceWorldState.CLOSED, test.state().worldState());
        assertEquals(List.of("[Resource] The Resource World is closed."), test.run(alice, "resource enter"));
        assertEquals(List.of("[Resource] Resource World opened."), test.console("resourceadmin open"));
        assertEquals(List.of("[Resource] Welcome to the Resource World."), test.run(alice, "resource enter"));
    }

    @Test
    void setspawnMovesTheArrivalToTheAdminsSafePosition() {
        Player admin = test.join("admin", true);
        World world = test.managedWorld();
        // A stone block at y 100 gives the admin solid ground at y 101, so the position counts as
        // safe and setspawn accepts it.
        world.getBlockAt(40, 100, 40).setType(Material.STONE, false);
        admin.teleportAsync(new Location(world, 40.5, 101, 40.5), PlayerTeleportEvent.TeleportCause.PLUGIN);
        assertEquals(List.of("[Resource] Resource World arrival set."), test.run(admin, "resourceadmin setspawn"));
        assertEquals(40.5, test.state().arrivalLocation().orElseThrow().x());
        Player alice = test.join("alice", false);
        test.run(alice, "resource enter");
        assertEquals(40.5, alice.getLocation().getX());
        // The console has no position, so setspawn refuses it.
        assertEquals(List.of("[Resource] Only players can set the arrival."), test.console("resourceadmin setspawn"));
    }

    @Test
    void reloadSwapsRuntimeSettingsAndRefusesWorldChanges() {
        // The edited config disables RTP and changes the reload message. Getting the new message
        // back proves the file was reread.
        TestServer.writeConfig(root, config -> config.replace("rtp:\n  enabled: true", "rtp:\n  enabled: false")
                .replace("Configuration reloaded.", "Reloaded!"));
        assertEquals(List.of("[Resource] Reloaded!"), test.console("resourceadmin reload"));
        Player alice = test.join("alice", false);
        assertEquals(List.of("[Resource] Random teleport is disabled."), test.run(alice, "resource rtp"));

        // A border size change is refused. The settings from the earlier reload stay in force, so
        // RTP is still disabled.
        TestServer.writeConfig(root, config -> config.replace("size: 4000.0", "size: 4200.0"));
        assertEquals(List.of("[Resource] Could not reload: border changes require a server restart."),
                test.console("resourceadmin reload"));
        assertEquals(List.of("[Resource] Random teleport is disabled."), test.run(alice, "resource rtp"));
    }
}
