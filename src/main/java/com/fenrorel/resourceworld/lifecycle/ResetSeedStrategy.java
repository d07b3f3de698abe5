/*
 * Strategy for producing and checking the seed of a replacement world during a reset, with one
 * built-in random implementation. The three methods take the candidate generation, a replacement
 * world created through ReplacementWorldService, and the seed that world actually received. The
 * random variant is a stateless enum singleton. It forwards the transaction's candidate generation
 * and previous seed to the service unchanged, and it rejects a resulting world whose seed repeats
 * the previous one.
 */
package com.fenrorel.resourceworld.lifecycle;

import com.fenrorel.resourceworld.persistence.PluginState;
import com.fenrorel.resourceworld.world.ReplacementWorldService;
import com.fenrorel.resourceworld.world.WorldBootstrapException;

import java.util.Objects;

public interface ResetSeedStrategy {
    void prepare(long candidateGeneration, long previousSeed);

    ReplacementWorldService.CreationCandidate create(
            ReplacementWorldService replacementWorldService,
            PluginState state,
            ResetTransaction transaction
    );

    void verifyCandidateSeed(ResetTransaction transaction, long actualSeed);

    static ResetSeedStrategy random() {
        return RandomResetSeedStrategy.INSTANCE;
    }

    enum RandomResetSeedStrategy implements ResetSeedStrategy {
        INSTANCE;

        @Override
        public void prepare(long candidateGeneration, long previousSeed) {
            // Zero or negative generations are refused, and the random variant keeps no state, so
            // this check is all its preparation does.
            if (candidateGeneration <= 0L) {
                throw new IllegalArgumentException("candidateGeneration must be positive.");
            }
        }

        @Override
        public ReplacementWorldService.CreationCandidate create(
                ReplacementWorldService replacementWorldService,
                PluginState state,
                ResetTransaction transaction
        ) {
            Objects.requireNonNull(replacementWorldService, "replacementWorldService");
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(transaction, "transaction");
            return replacementWorldService.create(
                    state,
                    transaction.candidateGeneration(),
                    transaction.previousSeed()
            );
        }

        @Override
        public void verifyCandidateSeed(ResetTransaction transaction, long actualSeed) {
            Objects.requireNonNull(transaction, "transaction");
            // Only an exact repeat of the previous seed fails; any other value passes, zero
            // included.
            if (actualSeed == transaction.previousSeed()) {
                throw new WorldBootstrapException(
                        "Replacement Resource World seed matches the previous generation."
                );
            }
        }
    }
}
