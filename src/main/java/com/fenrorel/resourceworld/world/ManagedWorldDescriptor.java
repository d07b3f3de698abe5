/*
 * Immutable snapshot of one managed world generation: its owner identity, names, folder, border
 * settings and runtime state. The compact constructor enforces every invariant, so any instance,
 * including those made by withState and withGeneration, is non-null, non-blank, has a non-negative
 * generation and a positive finite border, and holds an absolute, normalised folder.
 */
package com.fenrorel.resourceworld.world;

import com.fenrorel.resourceworld.lifecycle.ResourceWorldState;

import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

public record ManagedWorldDescriptor(
        String resourceWorldId,
        UUID ownershipToken,
        String worldName,
        String environmentName,
        long activeGeneration,
        Path worldFolder,
        double borderSize,
        double borderCenterX,
        double borderCenterZ,
        ResourceWorldState state) {

    /**
     * Null checks come before the blank checks so the blank checks cannot dereference null.
     * ownershipToken and state are only null-checked.
     */
    public ManagedWorldDescriptor {
        Objects.requireNonNull(resourceWorldId, "resourceWorldId");
        Objects.requireNonNull(ownershipToken, "ownershipToken");
        Objects.requireNonNull(worldName, "worldName");
        Objects.requireNonNull(environmentName, "environmentName");
        Objects.requireNonNull(worldFolder, "worldFolder");
        Objects.requireNonNull(state, "state");
        if (resourceWorldId.isBlank()) {
            throw new IllegalArgumentException("resourceWorldId must not be blank.");
        }
        if (worldName.isBlank()) {
            throw new IllegalArgumentException("worldName must not be blank.");
        }
        if (environmentName.isBlank()) {
            throw new IllegalArgumentException("environmentName must not be blank.");
        }
        // Zero is accepted here, so a descriptor can describe a state before any generation has
        // been committed.
        if (activeGeneration < 0L) {
            throw new IllegalArgumentException("activeGeneration must be non-negative.");
        }
        // Rejects NaN and infinity as well as zero or negative sizes.
        if (!Double.isFinite(borderSize) || borderSize <= 0.0D) {
            throw new IllegalArgumentException("borderSize must be positive and finite.");
        }
        if (!Double.isFinite(borderCenterX) || !Double.isFinite(borderCenterZ)) {
            throw new IllegalArgumentException("border center must be finite.");
        }
        // Reassigning the parameter stores the normalised path, so "a/../w" and its absolute form
        // end up equal in the record's equals and hashCode.
        worldFolder = worldFolder.toAbsolutePath().normalize();
    }

    public ManagedWorldDescriptor withState(ResourceWorldState replacementState) {
        return new ManagedWorldDescriptor(
                resourceWorldId,
                ownershipToken,
                worldName,
                environmentName,
                activeGeneration,
                worldFolder,
                borderSize,
                borderCenterX,
                borderCenterZ,
                Objects.requireNonNull(replacementState, "replacementState"));
    }

    /**
     * Only the constructor's non-negative check applies; the new generation is not compared with
     * the old one.
     */
    public ManagedWorldDescriptor withGeneration(long generation) {
        return new ManagedWorldDescriptor(
                resourceWorldId,
                ownershipToken,
                worldName,
                environmentName,
                generation,
                worldFolder,
                borderSize,
                borderCenterX,
                borderCenterZ,
                state);
    }
}
