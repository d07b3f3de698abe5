/*
 * An immutable record holding the plugin's whole persisted lifecycle state: schema version,
 * Resource World ID, ownership token, active generation, world state, an optional pending reset
 * transaction and an optional arrival location. Every instance passes through the compact
 * constructor's checks, including each copy made by the with-methods, so no method can produce an
 * invalid state. initial gives the starting value, and the other methods move between having and
 * not having a reset transaction, advance the generation or replace single fields.
 */
package com.fenrorel.resourceworld.persistence;

import com.fenrorel.resourceworld.lifecycle.ResetTransaction;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldState;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Complete internal lifecycle state persisted by the plugin.
 */
public record PluginState(
        int schemaVersion,
        String resourceWorldId,
        UUID ownershipToken,
        long activeGeneration,
        ResourceWorldState worldState,
        Optional<ResetTransaction> resetTransaction,
        Optional<StoredLocation> arrivalLocation
) {
    /**
     * The version written by initial, and the version StateRepository.loadOrCreate migrates older
     * files to.
     */
    public static final int CURRENT_SCHEMA_VERSION = 3;

    /**
     * The Optional components are null-checked and reassigned, so absence is always
     * Optional.empty() and never null; callers may call isPresent() without guarding.
     */
    public PluginState {
        Objects.requireNonNull(resourceWorldId, "resourceWorldId");
        Objects.requireNonNull(ownershipToken, "ownershipToken");
        Objects.requireNonNull(worldState, "worldState");
        resetTransaction = Objects.requireNonNull(resetTransaction, "resetTransaction");
        arrivalLocation = Objects.requireNonNull(arrivalLocation, "arrivalLocation");
        // The rules are that schemaVersion must be at least 1 and activeGeneration may be 0, which
        // is the value initial starts from.
        if (schemaVersion <= 0) {
            throw new IllegalArgumentException("schemaVersion must be positive.");
        }
        if (resourceWorldId.isBlank()) {
            throw new IllegalArgumentException("resourceWorldId must not be blank.");
        }
        if (activeGeneration < 0L) {
            throw new IllegalArgumentException("activeGeneration must be non-negative.");
        }
        // A stored transaction must name the same world ID as the state. For example, a state for
        // "resource" cannot hold a transaction for "resource2".
        resetTransaction.ifPresent(transaction -> {
            if (!transaction.resourceWorldId().equals(resourceWorldId)) {
                throw new IllegalArgumentException(
                        "Reset transaction must belong to the same Resource World ID as plugin state."
                );
            }
        });
    }

    /** Creates initial state with a fresh ownership token, a closed world and no pending transaction. */
    public static PluginState initial(final String resourceWorldId) {
        return new PluginState(
                CURRENT_SCHEMA_VERSION,
                resourceWorldId,
                UUID.randomUUID(),
                0L,
                ResourceWorldState.CLOSED,
                Optional.empty(),
                Optional.empty()
        );
    }

    /**
     * Stores the transaction and the new world state while keeping activeGeneration and
     * arrivalLocation unchanged. The generation only advances later, through a commit method. A
     * null replacementState is rejected by the constructor.
     */
    public PluginState withResetTransaction(
            final ResetTransaction transaction,
            final ResourceWorldState replacementState
    ) {
        return new PluginState(
                this.schemaVersion,
                this.resourceWorldId,
                this.ownershipToken,
                this.activeGeneration,
                replacementState,
                Optional.of(Objects.requireNonNull(transaction, "transaction")),
                this.arrivalLocation
        );
    }

    /**
     * Completes a reset. The generation must strictly advance, so with activeGeneration 4,
     * generation 5 is accepted and 4 is rejected. Any transaction is cleared, the world is set to
     * CLOSED and the arrival location is replaced.
     */
    public PluginState withCommittedGeneration(
            final long generation,
            final StoredLocation arrival
    ) {
        if (generation <= this.activeGeneration) {
            throw new IllegalArgumentException(
                    "Committed generation must advance activeGeneration."
            );
        }
        return new PluginState(
                this.schemaVersion,
                this.resourceWorldId,
                this.ownershipToken,
                generation,
                ResourceWorldState.CLOSED,
                Optional.empty(),
                Optional.of(Objects.requireNonNull(arrival, "arrival"))
        );
    }

    /**
     * Advances the generation like withCommittedGeneration, but keeps a transaction and lets the
     * caller choose the world state. The transaction's candidate must equal the new generation:
     * with active 4, a candidate of 5 and generation 5 pass, while generation 6 fails.
     */
    public PluginState withCommittedGenerationDuringReset(
            final long generation,
            final StoredLocation arrival,
            final ResetTransaction transaction,
            final ResourceWorldState replacementState
    ) {
        Objects.requireNonNull(transaction, "transaction");
        Objects.requireNonNull(replacementState, "replacementState");
        if (generation <= this.activeGeneration) {
            throw new IllegalArgumentException(
                    "Committed generation must advance activeGeneration."
            );
        }
        if (transaction.candidateGeneration() != generation) {
            throw new IllegalArgumentException(
                    "Reset transaction candidate generation must match the committed replacement generation."
            );
        }
        // The constructor checks this too, but checking here rejects the mismatch before any copy
        // is built.
        if (!transaction.resourceWorldId().equals(this.resourceWorldId)) {
            throw new IllegalArgumentException(
                    "Reset transaction belongs to a different Resource World ID."
            );
        }
        return new PluginState(
                this.schemaVersion,
                this.resourceWorldId,
                this.ownershipToken,
                generation,
                replacementState,
                Optional.of(transaction),
                Optional.of(Objects.requireNonNull(arrival, "arrival"))
        );
    }

    /**
     * Drops the transaction but leaves activeGeneration and the arrival location as they were.
     */
    public PluginState withoutResetTransaction(
            final ResourceWorldState replacementState
    ) {
        return new PluginState(
                this.schemaVersion,
                this.resourceWorldId,
                this.ownershipToken,
                this.activeGeneration,
                Objects.requireNonNull(replacementState, "replacementState"),
                Optional.empty(),
                this.arrivalLocation
        );
    }

    /**
     * Replaces only the arrival location; a null argument throws NullPointerException.
     */
    public PluginState withArrivalLocation(
            final StoredLocation arrival
    ) {
        return new PluginState(
                this.schemaVersion,
                this.resourceWorldId,
                this.ownershipToken,
                this.activeGeneration,
                this.worldState,
                this.resetTransaction,
                Optional.of(Objects.requireNonNull(arrival, "arrival"))
        );
    }

    /**
     * Replaces only the world state, keeping any pending transaction.
     */
    public PluginState withWorldState(
            final ResourceWorldState replacementState
    ) {
        return new PluginState(
                this.schemaVersion,
                this.resourceWorldId,
                this.ownershipToken,
                this.activeGeneration,
                Objects.requireNonNull(replacementState, "replacementState"),
                this.resetTransaction,
                this.arrivalLocation
        );
    }

    /**
     * Used by StateRepository.loadOrCreate to move a schema 2 state to the current version. A
     * value of 0 or less is still rejected by the constructor.
     */
    public PluginState withSchemaVersion(
            final int replacementSchemaVersion
    ) {
        return new PluginState(
                replacementSchemaVersion,
                this.resourceWorldId,
                this.ownershipToken,
                this.activeGeneration,
                this.worldState,
                this.resetTransaction,
                this.arrivalLocation
        );
    }
}
