/*
 * Drives the reset lifecycle through a TestServer harness rooted in a JUnit temporary folder. The
 * first test blocks every teleport out of the resource world so that evacuation fails. It checks
 * that the failure is persisted and that the old world and generation are kept. It also checks
 * that entry and new resets are refused, and that a second server started on the same root still
 * sees the FAILED transaction. The second test calls ResourceWorldManager directly and shows that
 * stages must advance in the fixed order.
 */
package com.fenrorel.resourceworld.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.resourceworld.TestServer;
import com.fenrorel.resourceworld.persistence.PluginState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResetFailureTest {
    @TempDir
    Path root;

    /** Another plug-in that keeps players from leaving the Resource World. */
    public static final class StuckPlayers implements Listener {
        /**
         * Sets the cancelled flag to whether the teleport starts in the world keyed "resource".
         * Exits from the managed world are blocked and every other teleport is marked not
         * cancelled.
         */
        @EventHandler(priority = EventPriority.LOW)
        public void onTeleport(PlayerTeleportEvent event) {
            event.setCancelled(event.getFrom().getWorld().getKey().value().equals("resource"));
        }
    }

    @Test
    void aFailedEvacuationStopsTheResetKeepsTheWorldAndStaysFailedAcrossARestart() {
        try (TestServer test = TestServer.start(root)) {
            Player alice = test.join("alice", false);
            test.run(alice, "resource enter");
            // Registered after alice has entered, so only her way out is blocked, not her entry.
            test.server.getPluginManager().registerEvents(new StuckPlayers(), test.plugin);
            World world = test.managedWorld();
            // The reset needs a second confirming command; the ten ticks give the scheduled reset
            // time to reach evacuation and fail there.
            test.console("resourceadmin reset");
            test.console("resourceadmin reset confirm");
            test.tick(10);
            PluginState state = test.state();
            assertEquals(ResourceWorldState.FAILED, state.worldState());
            // The candidate generation was never committed, so generation 1 stays active.
            assertEquals(1L, state.activeGeneration());
            ResetTransaction failed = state.resetTransaction().orElseThrow();
            assertEquals(ResetStage.FAILED, failed.stage());
            assertTrue(failed.failureSummary().startsWith("Stage EVACUATING: IllegalStateException: One or more players"));
            // The same World instance is still loaded and its folder is still on disk.
            assertSame(world, test.managedWorld());
            assertTrue(Files.exists(world.getWorldPath()));
            List<String> status = test.console("resourceadmin status");
            assertTrue(status.contains("[Resource] State: FAILED"));
            // Index 8 ties this check to the exact line order of the status output.
            assertTrue(status.get(8).startsWith("[Resource] Failure: Stage EVACUATING"));
            // A new player is turned away because a FAILED world is not open.
            assertEquals(List.of("[Resource] The Resource World is closed."), test.run(test.join("bob", false), "resource enter"));
            test.console("resourceadmin reset");
            // A new reset requires the OPEN state, so the failure blocks further resets until it
            // is cleared.
            assertEquals(List.of("[Resource] The reset could not start; the world must be open."),
                    test.console("resourceadmin reset confirm"));
        }
        // The first server was closed by try-with-resources; this one reads the persisted state
        // from the same root.
        try (TestServer restarted = TestServer.start(root)) {
            assertEquals(ResetStage.FAILED, restarted.state().resetTransaction().orElseThrow().stage());
            assertTrue(restarted.console("resourceadmin status").contains("[Resource] Runtime ready: false"));
        }
    }

    @Test
    void theManagerOnlyAllowsTheOrderedResetWorkflow() {
        try (TestServer test = TestServer.start(root)) {
            // A second manager built over the plugin's own state, descriptor and world, which lets
            // the test call the stage methods directly.
            ResourceWorldManager manager = new ResourceWorldManager(test.server, TestServer.stateRepository(root),
                    test.plugin.pluginState(), test.plugin.managedWorldDescriptor(), test.managedWorld());
            ResetTransaction transaction = manager.beginReset(ResetTrigger.ADMIN, Instant.now());
            // The candidate is the active generation plus one: 1 becomes 2.
            assertEquals(2L, transaction.candidateGeneration());
            assertEquals(ResourceWorldState.LOCKED, manager.state());
            assertThrows(ResourceWorldUnavailableException.class, () -> manager.beginReset(ResetTrigger.ADMIN, Instant.now()));
            // Skipping from LOCKING to DELETING is refused.
            assertThrows(IllegalStateException.class, () -> manager.advanceReset(ResetStage.LOCKING, ResetStage.DELETING));
            // The stated source stage must equal the current one, and the manager is still at
            // LOCKING here.
            assertThrows(IllegalStateException.class, () -> manager.advanceReset(ResetStage.EVACUATING, ResetStage.UNLOADING));
            assertThrows(ResourceWorldUnavailableException.class, manager::open);
            assertThrows(ResourceWorldUnavailableException.class, manager::closeAdministrative);
            assertThrows(ResourceWorldUnavailableException.class, manager::entryTicket);
            manager.advanceReset(ResetStage.LOCKING, ResetStage.EVACUATING);
            manager.advanceReset(ResetStage.EVACUATING, ResetStage.UNLOADING);
            // A fresh read through the repository shows RESETTING has been written to storage.
            assertEquals(ResourceWorldState.RESETTING, TestServer.stateRepository(root).loadExisting("primary").worldState());
            manager.markResetFailed("  disk full\n");
            // The failure summary is stored trimmed of surrounding whitespace and the newline.
            assertEquals("disk full", manager.pluginState().resetTransaction().orElseThrow().failureSummary());
            // Failing the reset leaves the previous generation active.
            assertEquals(1L, manager.pluginState().activeGeneration());
        }
    }
}
