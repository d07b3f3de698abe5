/*
 * Callback that receives the final outcome of a reset, along with the Outcome record that carries
 * it. Outcome's compact constructor keeps success and failure evidence apart. A success needs a
 * candidate seed and has no failure stage or reason. A failure needs a working stage and a
 * non-blank reason. The success and failure factories fill in Result and the Optional wrappers for
 * the caller, and noOp supplies an observer that ignores every outcome.
 */
package com.fenrorel.resourceworld.lifecycle;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

@FunctionalInterface
public interface ResetTerminalObserver {

    void onTerminal(Outcome outcome);

    static ResetTerminalObserver noOp() {
        return outcome -> {
        };
    }

    enum Result {
        SUCCESS,
        FAILED
    }

    record Outcome(
            ResetTransaction transaction,
            Result result,
            OptionalLong candidateSeed,
            Instant endedAt,
            Optional<ResetStage> failureStage,
            String failureReason,
            boolean recovered
    ) {
        public Outcome {
            transaction = Objects.requireNonNull(transaction, "transaction");
            result = Objects.requireNonNull(result, "result");
            candidateSeed = Objects.requireNonNull(candidateSeed, "candidateSeed");
            endedAt = Objects.requireNonNull(endedAt, "endedAt");
            failureStage = Objects.requireNonNull(failureStage, "failureStage");
            // A null reason becomes empty and any other reason is trimmed, so a reason made only
            // of spaces counts as missing in the checks below.
            failureReason = failureReason == null ? "" : failureReason.trim();

            // Equal times are allowed; only an end strictly earlier than the transaction's
            // startedAt is rejected.
            if (endedAt.isBefore(transaction.startedAt())) {
                throw new IllegalArgumentException("endedAt must not be before reset start time.");
            }
            if (result == Result.SUCCESS) {
                if (candidateSeed.isEmpty()) {
                    throw new IllegalArgumentException("Successful reset outcome requires candidate seed.");
                }
                if (failureStage.isPresent() || !failureReason.isEmpty()) {
                    throw new IllegalArgumentException("Successful reset outcome must not contain failure evidence.");
                }
            } else {
                ResetStage stage = failureStage.orElseThrow(
                        () -> new IllegalArgumentException("Failed reset outcome requires failure stage.")
                );
                // The stage must name a working stage such as CREATING. NONE, FAILED and COMPLETE
                // are not working stages, so they are refused.
                if (stage == ResetStage.NONE || stage == ResetStage.FAILED || stage == ResetStage.COMPLETE) {
                    throw new IllegalArgumentException(
                            "Failed reset outcome requires the last active stage before terminal failure."
                    );
                }
                if (failureReason.isEmpty()) {
                    throw new IllegalArgumentException("Failed reset outcome requires failure reason.");
                }
            }
        }

        /**
         * Produces a valid success for any non-null transaction whose start is not after endedAt,
         * because the stage is empty and the reason is "".
         */
        public static Outcome success(
                ResetTransaction transaction,
                long candidateSeed,
                Instant endedAt,
                boolean recovered
        ) {
            return new Outcome(
                    transaction,
                    Result.SUCCESS,
                    OptionalLong.of(candidateSeed),
                    endedAt,
                    Optional.empty(),
                    "",
                    recovered
            );
        }

        /**
         * A null stage is caught here by requireNonNull before Optional.of runs, so it throws
         * NullPointerException instead of the constructor's missing-stage
         * IllegalArgumentException. The candidateSeed may be empty, and failureReason is still
         * trimmed and must not end up blank.
         */
        public static Outcome failure(
                ResetTransaction transaction,
                OptionalLong candidateSeed,
                Instant endedAt,
                ResetStage failureStage,
                String failureReason,
                boolean recovered
        ) {
            return new Outcome(
                    transaction,
                    Result.FAILED,
                    Objects.requireNonNull(candidateSeed, "candidateSeed"),
                    endedAt,
                    Optional.of(Objects.requireNonNull(failureStage, "failureStage")),
                    failureReason,
                    recovered
            );
        }
    }
}
