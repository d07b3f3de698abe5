/*
 * Picks a random block column inside a ring around a center point for random teleport. It draws
 * the radius as the square root of a uniform value between the squared bounds, so points spread
 * evenly by area. It then floors the polar point to a block and rechecks that block's center
 * against the ring, redrawing up to a fixed number of times.
 */
package com.fenrorel.resourceworld.rtp;

import java.util.Objects;
import java.util.random.RandomGenerator;

public final class RtpCandidateGenerator {
    /**
     * Cap on redraws when flooring moves a block center outside the ring; once it is used up, next
     * throws IllegalStateException.
     */
    private static final int ROUNDING_RETRY_LIMIT = 64;

    public Candidate next(
            double centerX,
            double centerZ,
            int minimumRadius,
            int maximumRadius,
            RandomGenerator random
    ) {
        Objects.requireNonNull(random, "random");
        // Requires 0 <= minimum < maximum, so a zero-width ring is rejected as well.
        if (minimumRadius < 0 || maximumRadius <= minimumRadius) {
            throw new IllegalArgumentException("RTP radius range is invalid.");
        }

        final double minimumSquared = (double) minimumRadius * minimumRadius;
        final double maximumSquared = (double) maximumRadius * maximumRadius;
        for (int attempt = 0; attempt < ROUNDING_RETRY_LIMIT; attempt++) {
            // Example: minimum 100 and maximum 200 give squared bounds 10000 and 40000, and a draw
            // of 0.5 yields sqrt(25000), about 158.1.
            final double radius = Math.sqrt(
                    minimumSquared + random.nextDouble() * (maximumSquared - minimumSquared)
            );
            final double angle = random.nextDouble() * Math.PI * 2.0;
            final int x = (int) Math.floor(centerX + Math.cos(angle) * radius);
            final int z = (int) Math.floor(centerZ + Math.sin(angle) * radius);
            // The test uses the block center, not the raw point, because flooring can shift the
            // point by up to a block and push it across either boundary.
            final double blockCenterX = x + 0.5;
            final double blockCenterZ = z + 0.5;
            final double roundedDistanceSquared =
                    squaredDistance(centerX, centerZ, blockCenterX, blockCenterZ);
            if (roundedDistanceSquared >= minimumSquared
                    && roundedDistanceSquared <= maximumSquared) {
                return new Candidate(x, z);
            }
        }
        throw new IllegalStateException(
                "Unable to produce a block-centered RTP candidate inside the configured annulus."
        );
    }

    private static double squaredDistance(double centerX, double centerZ, double x, double z) {
        final double deltaX = x - centerX;
        final double deltaZ = z - centerZ;
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    public record Candidate(int x, int z) {
    }
}
