/*
 * RecoveryPlanner.choose turns a persisted PluginState with an interrupted reset, plus a
 * RecoverySnapshot of what is on disk, into a RecoveryPlan. The plan helper builds a reset from
 * generation 4 to 5 at a chosen stage. With active generation 4 the state is RESETTING. With
 * active generation 5 it uses withCommittedGenerationDuringReset to model a commit that already
 * happened, leaving the world CLOSED. The folder helper builds a snapshot whose ownership marker
 * carries a given generation and a given load flag.
 */
package com.fenrorel.resourceworld.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenrorel.resourceworld.lifecycle.ResetStage;
import com.fenrorel.resourceworld.lifecycle.ResetTransaction;
import com.fenrorel.resourceworld.lifecycle.ResetTrigger;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldState;
import com.fenrorel.resourceworld.persistence.PluginState;
import com.fenrorel.resourceworld.persistence.StoredLocation;
import com.fenrorel.resourceworld.world.WorldOwnershipMarker;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RecoveryPlannerTest {
    private final RecoveryPlanner planner = new RecoveryPlanner();
    /**
     * Generation 4 is committed with an arrival location, so the plan helper can reuse that
     * location for a commit to 5.
     */
    private final PluginState committed = PluginState.initial("primary")
            .withCommittedGeneration(4L, new StoredLocation("resource", 0.5, 70, 0.5, 0F, 0F));

    private RecoveryPlan plan(ResetStage stage, long activeGeneration, RecoverySnapshot snapshot) {
        ResetTransaction transaction = new ResetTransaction(UUID.randomUUID(), "primary", 4L, 5L, 9L, Instant.now(),
                ResetTrigger.ADMIN, stage, "");
        PluginState state = activeGeneration == 4L
                ? committed.withResetTransaction(transaction, ResourceWorldState.RESETTING)
                : committed.withCommittedGenerationDuringReset(5L, committed.arrivalLocation().orElseThrow(), transaction, ResourceWorldState.CLOSED);
        return planner.choose(state, snapshot);
    }

    private RecoverySnapshot folder(long markerGeneration, boolean loaded) {
        // The marker reuses this state's ownership token, so only the generation and the load flag
        // vary between cases.
        return new RecoverySnapshot(true, true, false, loaded, Optional.of(
                new WorldOwnershipMarker("primary", committed.ownershipToken(), "resource", markerGeneration)));
    }

    @Test
    void beforeDeletionOnlyTheOwnedPreviousGenerationIsRolledBack() {
        // Rollback needs a reset before deletion and an unloaded folder marked with the previous
        // generation. A generation-5 marker, a missing folder, or a snapshot with other flags all
        // fail closed.
        assertEquals(RecoveryPlan.ROLLBACK_TO_PREVIOUS_GENERATION, plan(ResetStage.UNLOADING, 4L, folder(4L, false)));
        assertEquals(RecoveryPlan.FAIL_CLOSED, plan(ResetStage.LOCKING, 4L, folder(5L, false)));
        assertEquals(RecoveryPlan.FAIL_CLOSED, plan(ResetStage.EVACUATING, 4L, RecoverySnapshot.missing()));
        assertEquals(RecoveryPlan.FAIL_CLOSED, plan(ResetStage.EVACUATING, 4L,
                new RecoverySnapshot(true, false, true, false, folder(4L, false).ownershipMarker())));
    }

    @Test
    void deletionAndCreationResumeFromWhatIsOnDisk() {
        // At DELETING, an unloaded owned folder resumes deletion, but a loaded one fails closed.
        assertEquals(RecoveryPlan.RESUME_DELETION, plan(ResetStage.DELETING, 4L, folder(4L, false)));
        assertEquals(RecoveryPlan.FAIL_CLOSED, plan(ResetStage.DELETING, 4L, folder(4L, true)));
        // With the folder already gone, both DELETING and CREATING go on to create the
        // replacement.
        assertEquals(RecoveryPlan.CREATE_REPLACEMENT, plan(ResetStage.DELETING, 4L, RecoverySnapshot.missing()));
        assertEquals(RecoveryPlan.CREATE_REPLACEMENT, plan(ResetStage.CREATING, 4L, RecoverySnapshot.missing()));
        // At CREATING and VALIDATING, a folder already marked with the candidate generation
        // resumes preparation. A folder still at the old generation fails closed.
        assertEquals(RecoveryPlan.RESUME_CANDIDATE_PREPARATION, plan(ResetStage.CREATING, 4L, folder(5L, false)));
        assertEquals(RecoveryPlan.FAIL_CLOSED, plan(ResetStage.CREATING, 4L, folder(4L, false)));
        assertEquals(RecoveryPlan.RESUME_CANDIDATE_PREPARATION, plan(ResetStage.VALIDATING, 4L, folder(5L, false)));
        // With no folder on disk, APPLYING_PROFILE fails closed instead of recreating the world.
        assertEquals(RecoveryPlan.FAIL_CLOSED, plan(ResetStage.APPLYING_PROFILE, 4L, RecoverySnapshot.missing()));
    }

    @Test
    void afterTheCommitOnlyTheCommittedCandidateIsFinalized() {
        // Once generation 5 is active, a candidate-marked folder is finalized at OPENING or
        // COMPLETE, whether or not it is loaded.
        assertEquals(RecoveryPlan.FINALIZE_COMMITTED_GENERATION, plan(ResetStage.OPENING, 5L, folder(5L, false)));
        assertEquals(RecoveryPlan.FINALIZE_COMMITTED_GENERATION, plan(ResetStage.COMPLETE, 5L, folder(5L, true)));
        // OPENING without the committed generation fails closed, and so do the FAILED and WARNING
        // stages.
        assertEquals(RecoveryPlan.FAIL_CLOSED, plan(ResetStage.OPENING, 4L, folder(5L, false)));
        assertEquals(RecoveryPlan.FAIL_CLOSED, plan(ResetStage.FAILED, 4L, folder(4L, false)));
        assertEquals(RecoveryPlan.FAIL_CLOSED, plan(ResetStage.WARNING, 4L, folder(4L, false)));
    }
}
