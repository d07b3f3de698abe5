/*
 * Covers plugin start and stop: the first start building generation 1, a restart restoring it, and
 * refusal of configs that are invalid or point at a protected world. It also checks what a stop
 * leaves behind. Each test works in its own temporary root, and state is read back from disk
 * through the helper after each server is closed.
 */
package com.fenrorel.resourceworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.resourceworld.lifecycle.ResourceWorldState;
import com.fenrorel.resourceworld.persistence.PluginState;
import com.fenrorel.resourceworld.spawn.ArrivalService;
import com.fenrorel.resourceworld.world.WorldOwnershipMarkerStore;
import com.fenrorel.resourceworld.persistence.AtomicFileStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {
    @TempDir
    Path root;

    @Test
    void firstStartCreatesGenerationOneAndRestartRestoresIt() {
        long seed;
        try (TestServer test = TestServer.start(root)) {
            assertTrue(test.plugin.isEnabled());
            World world = test.managedWorld();
            seed = world.getSeed();
            // The border size and the keep-inventory rule come from the default config.
            assertEquals(4000.0D, world.getWorldBorder().getSize());
            assertEquals(Boolean.FALSE, world.getGameRuleValue(GameRule.KEEP_INVENTORY));
            PluginState state = test.state();
            assertEquals(1L, state.activeGeneration());
            assertEquals(ResourceWorldState.OPEN, state.worldState());
            // The stored arrival is turned back into a location in this world and must still be
            // safe.
            assertTrue(ArrivalService.isSafe(ArrivalService.restore(world, state.arrivalLocation().orElseThrow())));
            assertEquals(1L, new WorldOwnershipMarkerStore(new AtomicFileStore()).load(world.getWorldPath()).orElseThrow().generation());
        }
        // A second start in the same root loads the existing world rather than creating a new one.
        try (TestServer restarted = TestServer.start(root)) {
            assertEquals(seed, restarted.managedWorld().getSeed());
            assertEquals(1L, restarted.state().activeGeneration());
            assertTrue(restarted.plugin.adminRuntimeReady());
        }
    }

    @Test
    void failedRestoreLeavesNoUnvalidatedWorldLoaded() {
        // One clean start and stop leaves a world and state on disk before the config is broken.
        TestServer.start(root).close();
        // The keep_inventory value becomes an invalid boolean, so validation fails on the restart.
        TestServer.writeConfig(root, config -> config.replace("keep_inventory: false", "keep_inventory: flase"));
        try (TestServer restarted = TestServer.start(root)) {
            assertFalse(restarted.plugin.adminRuntimeReady());
            // The restart leaves the runtime unready and the managed world unloaded, rather than
            // loading the existing world unchecked.
            assertNull(restarted.managedWorld());
        }
    }

    @Test
    void invalidConfigDisablesThePluginWithALogLine() {
        // Naming the managed world after the default world is rejected at enable, which disables
        // the plugin.
        TestServer.writeConfig(root, config -> config.replace("name: resource", "name: overworld"));
        List<String> log = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler captures messages from the plugin's logger so the test can search them for
        // the refusal reason.
        Logger.getLogger("DratariaResourceWorld").addHandler(handler);
        try (TestServer test = TestServer.start(root)) {
            assertFalse(test.plugin.isEnabled());
            assertTrue(log.stream().anyMatch(line -> line.contains("protected/default server world")));
        } finally {
            // The handler is removed even when an assertion fails, so it never collects messages
            // from later tests.
            Logger.getLogger("DratariaResourceWorld").removeHandler(handler);
        }
    }

    @Test
    void stopPersistsClosedCancelsTasksAndDropsPlaceholders() {
        // Stopping writes CLOSED, clears the scheduled reset and unregisters the expansion. The
        // placeholder text then comes back unchanged.
        TestServer test = TestServer.start(root);
        test.close();
        assertEquals(ResourceWorldState.CLOSED, test.state().worldState());
        assertTrue(test.plugin.adminNextReset().isEmpty());
        assertEquals("%dratariaresourceworld_state%", PlaceholderAPI.setPlaceholders(null, "%dratariaresourceworld_state%"));
    }
}
