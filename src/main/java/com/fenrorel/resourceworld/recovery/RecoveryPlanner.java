/*
 * Chooses one RecoveryPlan from the persisted plugin state and an observed snapshot of the world
 * folder. The transaction is sanity-checked first, then its stage selects a planner. Each planner
 * checks that the active generation is the one expected at that stage and that the folder is a
 * real, non-linked directory whose ownership marker matches the world id, the token and the
 * expected generation. Any mismatch yields FAIL_CLOSED. Only the two inputs are read.
 */
package com.fenrorel.resourceworld.recovery;

import com.fenrorel.resourceworld.lifecycle.ResetTransaction;
import com.fenrorel.resourceworld.persistence.PluginState;
import com.fenrorel.resourceworld.world.WorldOwnershipMarker;

import java.util.Objects;

public final class RecoveryPlanner {

    public RecoveryPlan choose(PluginState state, RecoverySnapshot snapshot) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(snapshot, "snapshot");
        // Callers must only plan while a reset transaction is stored; without one this throws
        // instead of returning a plan.
        ResetTransaction transaction = state.resetTransaction()
                .orElseThrow(() -> new IllegalArgumentException("Recovery planning requires an active reset transaction."));
        // A transaction for another world, a previous generation of zero or below, or a candidate
        // not above the previous one fails closed. For example, previous 3 with candidate 3 fails.
        if (!transaction.resourceWorldId().equals(state.resourceWorldId())
                || transaction.previousGeneration() <= 0L
                || transaction.candidateGeneration() <= transaction.previousGeneration()) {
            return RecoveryPlan.FAIL_CLOSED;
        }
        return switch (transaction.stage()) {
            // Before deletion starts, the previous generation's folder should still be intact, so
            // the planner rolls back to it.
            case LOCKING, EVACUATING, UNLOADING -> planPreDeletion(state, transaction, snapshot);
            case DELETING -> planDeletion(state, transaction, snapshot);
            case CREATING -> planCreating(state, transaction, snapshot);
            case APPLYING_PROFILE, VALIDATING, COMMITTING_GENERATION ->
                    planExistingCandidate(state, transaction, snapshot);
            case OPENING, COMPLETE -> planCommitted(state, transaction, snapshot);
            // These stages are never resumed automatically.
            case WARNING, FAILED, NONE -> RecoveryPlan.FAIL_CLOSED;
        };
    }

    private RecoveryPlan planPreDeletion(
            PluginState state,
            ResetTransaction transaction,
            RecoverySnapshot snapshot) {
        // Every stage before commit requires the state to still point at the previous generation.
        if (state.activeGeneration() != transaction.previousGeneration()) {
            return RecoveryPlan.FAIL_CLOSED;
        }
        return ownsGeneration(state, snapshot, transaction.previousGeneration())
                ? RecoveryPlan.ROLLBACK_TO_PREVIOUS_GENERATION
                : RecoveryPlan.FAIL_CLOSED;
    }

    private RecoveryPlan planDeletion(
            PluginState state,
            ResetTransaction transaction,
            RecoverySnapshot snapshot) {
        if (state.activeGeneration() != transaction.previousGeneration()) {
            return RecoveryPlan.FAIL_CLOSED;
        }
        // A missing folder means deletion finished. A world still loaded without a folder fails
        // closed; otherwise a replacement is created.
        if (!snapshot.folderExists()) {
            return snapshot.worldLoaded() ? RecoveryPlan.FAIL_CLOSED : RecoveryPlan.CREATE_REPLACEMENT;
        }
        // A folder that is still present must belong to the previous generation and be unloaded
        // before deletion may resume.
        return ownsGeneration(state, snapshot, transaction.previousGeneration()) && !snapshot.worldLoaded()
                ? RecoveryPlan.RESUME_DELETION
                : RecoveryPlan.FAIL_CLOSED;
    }

    private RecoveryPlan planCreating(
            PluginState state,
            ResetTransaction transaction,
            RecoverySnapshot snapshot) {
        if (state.activeGeneration() != transaction.previousGeneration()) {
            return RecoveryPlan.FAIL_CLOSED;
        }
        // A missing folder here means creation had not yet written one, so this uses the same rule
        // as the deletion stage.
        if (!snapshot.folderExists()) {
            return snapshot.worldLoaded() ? RecoveryPlan.FAIL_CLOSED : RecoveryPlan.CREATE_REPLACEMENT;
        }
        // An existing folder must already carry the candidate generation's marker to be resumed
        // rather than refused.
        return ownsGeneration(state, snapshot, transaction.candidateGeneration())
                ? RecoveryPlan.RESUME_CANDIDATE_PREPARATION
                : RecoveryPlan.FAIL_CLOSED;
    }

    private RecoveryPlan planExistingCandidate(
            PluginState state,
            ResetTransaction transaction,
            RecoverySnapshot snapshot) {
        if (state.activeGeneration() != transaction.previousGeneration()) {
            return RecoveryPlan.FAIL_CLOSED;
        }
        // From profile application onward the candidate folder must exist, so a missing folder
        // cannot be recreated here.
        if (!snapshot.folderExists()) {
            return RecoveryPlan.FAIL_CLOSED;
        }
        return ownsGeneration(state, snapshot, transaction.candidateGeneration())
                ? RecoveryPlan.RESUME_CANDIDATE_PREPARATION
                : RecoveryPlan.FAIL_CLOSED;
    }

    private RecoveryPlan planCommitted(
            PluginState state,
            ResetTransaction transaction,
            RecoverySnapshot snapshot) {
        // After commit the state must already point at the candidate generation.
        if (state.activeGeneration() != transaction.candidateGeneration()) {
            return RecoveryPlan.FAIL_CLOSED;
        }
        return ownsGeneration(state, snapshot, transaction.candidateGeneration())
                ? RecoveryPlan.FINALIZE_COMMITTED_GENERATION
                : RecoveryPlan.FAIL_CLOSED;
    }

    private boolean ownsGeneration(
            PluginState state,
            RecoverySnapshot snapshot,
            long generation) {
        // Symbolic links and non-directories are rejected before the marker is consulted.
        if (!snapshot.folderExists() || !snapshot.realDirectory() || snapshot.symbolicLink()) {
            return false;
        }
        WorldOwnershipMarker marker = snapshot.ownershipMarker().orElse(null);
        return marker != null
                && marker.resourceWorldId().equals(state.resourceWorldId())
                && marker.ownershipToken().equals(state.ownershipToken())
                && marker.generation() == generation;
    }
}
