/*
 * Simulates a crash in the middle of a reset and checks what the next start does with it. A stage
 * past deletion is rolled forward to the new generation. Evacuation is rolled back to the old one.
 * An unreconciled stage leaves the plugin closed for diagnostics with the transaction kept.
 */
package com.fenrorel.resourceworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.resourceworld.lifecycle.ResetStage;
import com.fenrorel.resourceworld.lifecycle.ResetTransaction;
import com.fenrorel.resourceworld.lifecycle.ResetTrigger;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldState;
import com.fenrorel.resourceworld.persistence.PluginState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecoveryTest {
    @TempDir
    Path root;

    /**
     * Starts and stops one server to create generation 1 and read its seed. It then saves state
     * that claims a reset from generation 1 to 2 stopped at the given stage, with the world marked
     * RESETTING.
     */
    private long interruptAt(ResetStage stage) {
        long seed;
        try (TestServer first = TestServer.start(root)) {
            seed = first.managedWorld().getSeed();
        }
        // Stopping the server persisted the world as CLOSED, which is the state the transaction is
        // attached to.
        PluginState closed = TestServer.stateRepository(root).loadExisting("primary");
        ResetTransaction transaction = new ResetTransaction(
                UUID.randomUUID(), "primary", 1L, 2L, seed, Instant.now(), ResetTrigger.ADMIN, stage, "");
        TestServer.stateRepository(root).save(closed.withResetTransaction(transaction, ResourceWorldState.RESETTING));
        return seed;
    }

    @Test
    void interruptedDeletionIsResumedAndTheReplacementOpens() {
        // At DELETING, the restart completes the reset: generation 2, a new seed, and no
        // transaction left.
        long oldSeed = interruptAt(ResetStage.DELETING);
        try (TestServer test = TestServer.start(root)) {
            PluginState state = test.state();
            assertEquals(2L, state.activeGeneration());
            assertEquals(ResourceWorldState.OPEN, state.worldState());
            assertTrue(state.resetTransaction().isEmpty());
            assertNotEquals(oldSeed, test.managedWorld().getSeed());
        }
    }

    @Test
    void interruptedEvacuationRollsBackToThePreviousGeneration() {
        // At EVACUATING, the restart abandons the reset and reopens generation 1 with the same
        // seed.
        long oldSeed = interruptAt(ResetStage.EVACUATING);
        try (TestServer test = TestServer.start(root)) {
            assertEquals(1L, test.state().activeGeneration());
            assertEquals(ResourceWorldState.OPEN, test.state().worldState());
            assertEquals(oldSeed, test.managedWorld().getSeed());
        }
    }

    @Test
    void unreconcilableStateStaysClosedInDiagnosticsMode() throws Exception {
        // At APPLYING_PROFILE, the runtime stays unready and no reset is scheduled. The old world
        // folder is left on disk.
        interruptAt(ResetStage.APPLYING_PROFILE);
        try (TestServer test = TestServer.start(root)) {
            assertFalse(test.plugin.adminRuntimeReady());
            assertEquals(ResetStage.APPLYING_PROFILE, test.state().resetTransaction().orElseThrow().stage());
            List<String> status = test.console("resourceadmin status");
            assertTrue(status.contains("[Resource] Runtime ready: false"));
            assertTrue(status.contains("[Resource] Reset stage: APPLYING_PROFILE"));
            assertTrue(status.contains("[Resource] Next reset: none scheduled"));
            assertTrue(Files.isDirectory(root.resolve("world/dimensions/minecraft/resource")));
        }
    }
}
