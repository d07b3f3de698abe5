/*
 * Searches for a safe random-teleport spot by repeated attempts. Each attempt draws a candidate in
 * the configured ring around the border center, filters it by distance from the world origin and
 * by the world border, loads its chunk asynchronously and asks RtpSafetyValidator for a surface.
 * Rejected candidates recurse straight into searchAttempt, while chunk loads continue from the
 * future's callback. The completion gets the first safe location, or empty when mayContinue turns
 * false, the attempt limit is reached or the generator throws.
 */
package com.fenrorel.resourceworld.rtp;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;

public final class RtpSearch {
    private final RtpCandidateGenerator candidateGenerator = new RtpCandidateGenerator();
    private final RtpSafetyValidator safetyValidator = new RtpSafetyValidator();

    public void find(
            World world,
            ResourceWorldSettings settings,
            BooleanSupplier mayContinue,
            Consumer<Optional<Location>> completion
    ) {
        searchAttempt(world, settings, mayContinue, completion, 0);
    }

    private void searchAttempt(
            World world,
            ResourceWorldSettings settings,
            BooleanSupplier mayContinue,
            Consumer<Optional<Location>> completion,
            int attempt
    ) {
        // Checked first on every attempt, so a maxAttempts of zero or less gives empty at once;
        // candidates rejected by any filter count toward the limit.
        if (!mayContinue.getAsBoolean() || attempt >= settings.rtp().maxAttempts()) {
            completion.accept(Optional.empty());
            return;
        }

        final RtpCandidateGenerator.Candidate candidate;
        try {
            candidate = candidateGenerator.next(
                    settings.border().centerX(),
                    settings.border().centerZ(),
                    settings.rtp().minimumRadius(),
                    settings.rtp().maximumRadius(),
                    ThreadLocalRandom.current()
            );
        } catch (RuntimeException exception) {
            // A generator failure, such as an invalid radius range, ends the whole search instead
            // of counting as one attempt.
            completion.accept(Optional.empty());
            return;
        }
        if (!satisfiesMinimumWorldOriginRadius(
                candidate,
                settings.rtp().minimumWorldOriginRadius()
        )) {
            searchAttempt(world, settings, mayContinue, completion, attempt + 1);
            return;
        }
        // Only the horizontal position matters to the border test; sea level just supplies a y
        // value.
        final Location horizontalCheck = new Location(
                world,
                candidate.x() + 0.5,
                world.getSeaLevel(),
                candidate.z() + 0.5
        );
        if (!world.getWorldBorder().isInside(horizontalCheck)) {
            searchAttempt(world, settings, mayContinue, completion, attempt + 1);
            return;
        }

        // The arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1 and
        // block 17 to chunk 1.
        final int chunkX = candidate.x() >> 4;
        final int chunkZ = candidate.z() >> 4;
        try {
            world.getChunkAtAsync(chunkX, chunkZ, true, false)
                    .whenComplete((chunk, failure) -> {
                        // Checked again after the load, because the request can end while the
                        // chunk is loading.
                        if (!mayContinue.getAsBoolean()) {
                            completion.accept(Optional.empty());
                            return;
                        }
                        // A failed or missing chunk costs one attempt and moves on to a fresh
                        // candidate.
                        if (failure != null || chunk == null) {
                            searchAttempt(world, settings, mayContinue, completion, attempt + 1);
                            return;
                        }

                        final Optional<Location> safe = safetyValidator.findSafeSurface(
                                world,
                                candidate.x(),
                                candidate.z(),
                                settings.rtp().allowWater(),
                                settings.safety()
                        );
                        if (safe.isPresent()) {
                            completion.accept(safe);
                        } else {
                            searchAttempt(world, settings, mayContinue, completion, attempt + 1);
                        }
                    });
        } catch (RuntimeException exception) {
            searchAttempt(world, settings, mayContinue, completion, attempt + 1);
        }
    }

    /**
     * Keeps candidates at least the given distance from world origin (0, 0), measured to the block
     * center; zero or less disables the filter. Example: a limit of 100 rejects block (70, 70),
     * since 70.5² + 70.5² = 9940.5 < 10000.
     */
    static boolean satisfiesMinimumWorldOriginRadius(
            RtpCandidateGenerator.Candidate candidate,
            int minimumWorldOriginRadius
    ) {
        if (minimumWorldOriginRadius <= 0) {
            return true;
        }
        final double x = candidate.x() + 0.5;
        final double z = candidate.z() + 0.5;
        final double minimumSquared =
                (double) minimumWorldOriginRadius * minimumWorldOriginRadius;
        return x * x + z * z >= minimumSquared;
    }
}
