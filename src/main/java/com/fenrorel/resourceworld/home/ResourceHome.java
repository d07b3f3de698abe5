/*
 * An immutable saved return point for one player in one Resource World, tagged with the generation
 * it was set in. The constructor rejects nulls, a blank world ID and a generation below 1.
 */
package com.fenrorel.resourceworld.home;

import com.fenrorel.resourceworld.persistence.StoredLocation;

import java.util.Objects;
import java.util.UUID;

/** Player-owned return point independent from Resource Spawn. */
public record ResourceHome(
    UUID playerId,
    String resourceWorldId,
    long generation,
    StoredLocation location
) {

    public ResourceHome {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(resourceWorldId, "resourceWorldId");
        Objects.requireNonNull(location, "location");
        if (resourceWorldId.isBlank()) {
            throw new IllegalArgumentException("resourceWorldId must not be blank.");
        }
        if (generation <= 0) {
            throw new IllegalArgumentException("Resource Home generation must be positive.");
        }
    }

    /** Verifies ownership by player and Resource World ID, not by generation. */
    public boolean belongsTo(UUID candidatePlayerId, String candidateResourceWorldId) {
        return playerId.equals(candidatePlayerId)
            && resourceWorldId.equals(candidateResourceWorldId);
    }

    /**
     * Exact equality only: a home set in generation 3 is stale once the active generation is 4,
     * even though belongsTo still matches.
     */
    public boolean isCurrentGeneration(long activeGeneration) {
        return generation == activeGeneration;
    }
}
