/*
 * Re-checks a managed world after it has been created or loaded, comparing the live world against
 * a ManagedWorldDescriptor and a persisted arrival location. The checks run in order: key,
 * environment, folder, arrival world name, border, arrival safety, then the ownership marker read
 * from disk. The first mismatch is thrown as WorldBootstrapException.
 */
package com.fenrorel.resourceworld.world;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;
import com.fenrorel.resourceworld.persistence.StatePersistenceException;
import com.fenrorel.resourceworld.persistence.StoredLocation;
import com.fenrorel.resourceworld.spawn.ArrivalService;

import java.nio.file.Path;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldBorder;

public final class WorldValidator {
    /**
     * Allowed absolute difference for border size and center. For example, a size of 1000.005
     * against 1000 passes, while 1000.02 fails.
     */
    private static final double BORDER_TOLERANCE = 0.01D;

    private final WorldOwnershipMarkerStore markerStore;
    private final ResourceWorldSettings.SafetySettings safety;

    /**
     * Uses SafetySettings.unrestricted() for the arrival safety check.
     */
    public WorldValidator(WorldOwnershipMarkerStore markerStore) {
        this(markerStore, ResourceWorldSettings.SafetySettings.unrestricted());
    }

    public WorldValidator(WorldOwnershipMarkerStore markerStore, ResourceWorldSettings.SafetySettings safety) {
        this.markerStore = Objects.requireNonNull(markerStore, "markerStore");
        this.safety = Objects.requireNonNull(safety, "safety");
    }

    public void validate(World world,
            NamespacedKey expectedKey,
            ManagedWorldDescriptor descriptor,
            StoredLocation arrival) {
        if (!world.getKey().equals(expectedKey)) {
            throw new WorldBootstrapException("Managed world key changed during initialization.");
        }
        // The environment is compared by enum constant name against the descriptor's stored text.
        if (!world.getEnvironment().name().equals(descriptor.environmentName())) {
            throw new WorldBootstrapException("Managed world environment changed during initialization.");
        }

        // The normalized loaded path is compared with equals, so the descriptor's folder must
        // already be absolute and normalized to match.
        Path loadedWorldFolder = world.getWorldPath().toAbsolutePath().normalize();
        if (!loadedWorldFolder.equals(descriptor.worldFolder())) {
            throw new WorldBootstrapException("Managed world folder changed during initialization.");
        }
        if (!arrival.worldName().equals(descriptor.worldName())) {
            throw new WorldBootstrapException("Persisted arrival belongs to a different world identity.");
        }

        WorldBorder border = world.getWorldBorder();
        Location center = border.getCenter();
        if (Math.abs(border.getSize() - descriptor.borderSize()) > BORDER_TOLERANCE
                || Math.abs(center.getX() - descriptor.borderCenterX()) > BORDER_TOLERANCE
                || Math.abs(center.getZ() - descriptor.borderCenterZ()) > BORDER_TOLERANCE) {
            throw new WorldBootstrapException("Managed world border does not match the configured profile.");
        }

        Location restoredArrival = ArrivalService.restore(world, arrival);
        if (!ArrivalService.isSafe(restoredArrival, safety)) {
            throw new WorldBootstrapException("Managed world arrival location is not safe after profile application.");
        }

        // Marker parsing failures are wrapped as WorldBootstrapException. A missing marker throws
        // WorldBootstrapException directly and is not caught by this handler.
        WorldOwnershipMarker marker;
        try {
            marker = markerStore.load(descriptor.worldFolder())
                    .orElseThrow(() -> new WorldBootstrapException("Managed world ownership marker is missing after creation."));
        } catch (StatePersistenceException exception) {
            throw new WorldBootstrapException("Managed world ownership marker cannot be trusted.", exception);
        }
        // All four identity fields must match, so a marker from an earlier generation of the same
        // resource world is rejected.
        if (!marker.resourceWorldId().equals(descriptor.resourceWorldId())
                || !marker.ownershipToken().equals(descriptor.ownershipToken())
                || !marker.worldName().equals(descriptor.worldName())
                || marker.generation() != descriptor.activeGeneration()) {
            throw new WorldBootstrapException("Managed world ownership marker does not match candidate identity.");
        }
    }
}
