/*
 * Holds the identity recorded in a world folder's ownership marker. The compact constructor
 * rejects null fields, a blank id or world name, and a generation of zero or below, so every
 * instance has a generation of at least 1.
 */
package com.fenrorel.resourceworld.world;

import java.util.Objects;
import java.util.UUID;

public record WorldOwnershipMarker(String resourceWorldId, UUID ownershipToken, String worldName, long generation) {
    public WorldOwnershipMarker {
        Objects.requireNonNull(resourceWorldId, "resourceWorldId");
        Objects.requireNonNull(ownershipToken, "ownershipToken");
        Objects.requireNonNull(worldName, "worldName");
        if (resourceWorldId.isBlank()) {
            throw new IllegalArgumentException("resourceWorldId must not be blank.");
        }
        if (worldName.isBlank()) {
            throw new IllegalArgumentException("worldName must not be blank.");
        }
        if (generation <= 0L) {
            throw new IllegalArgumentException("generation must be positive.");
        }
    }
}
