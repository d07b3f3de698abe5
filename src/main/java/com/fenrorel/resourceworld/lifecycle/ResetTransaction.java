/*
 * Record of one reset: the world, the generation and seed being replaced, the candidate
 * generation, start time, trigger, current stage and failure summary. The compact constructor
 * validates every instance. Both withStage and failed build their copies through it, so each
 * transition rechecks the same invariants.
 */
package com.fenrorel.resourceworld.lifecycle;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record ResetTransaction(
        UUID transactionId,
        String resourceWorldId,
        long previousGeneration,
        long candidateGeneration,
        long previousSeed,
        Instant startedAt,
        ResetTrigger trigger,
        ResetStage stage,
        String failureSummary
) {

    public ResetTransaction {
        Objects.requireNonNull(transactionId, "transactionId");
        Objects.requireNonNull(resourceWorldId, "resourceWorldId");
        Objects.requireNonNull(startedAt, "startedAt");
        Objects.requireNonNull(trigger, "trigger");
        Objects.requireNonNull(stage, "stage");
        // Unlike Outcome's failure reason, this summary is defaulted to empty but is not trimmed.
        failureSummary = failureSummary == null ? "" : failureSummary;

        if (resourceWorldId.isBlank()) {
            throw new IllegalArgumentException("resourceWorldId must not be blank.");
        }
        if (previousGeneration < 0L) {
            throw new IllegalArgumentException("previousGeneration must be non-negative.");
        }
        // The candidate must move forward: a previous generation of 3 allows a candidate of 4 or
        // higher but not 3, and values may be skipped.
        if (candidateGeneration <= previousGeneration) {
            throw new IllegalArgumentException("candidateGeneration must be greater than previousGeneration.");
        }
        // Because NONE is refused here, withStage(NONE) also throws.
        if (stage == ResetStage.NONE) {
            throw new IllegalArgumentException("An active reset transaction cannot use stage NONE.");
        }
    }

    public ResetTransaction withStage(ResetStage replacementStage) {
        return new ResetTransaction(
                transactionId,
                resourceWorldId,
                previousGeneration,
                candidateGeneration,
                previousSeed,
                startedAt,
                trigger,
                Objects.requireNonNull(replacementStage, "replacementStage"),
                failureSummary
        );
    }

    /**
     * Moves the transaction to FAILED and keeps every identity field; a null summary becomes empty
     * through the constructor.
     */
    public ResetTransaction failed(String summary) {
        return new ResetTransaction(
                transactionId,
                resourceWorldId,
                previousGeneration,
                candidateGeneration,
                previousSeed,
                startedAt,
                trigger,
                ResetStage.FAILED,
                summary
        );
    }
}
