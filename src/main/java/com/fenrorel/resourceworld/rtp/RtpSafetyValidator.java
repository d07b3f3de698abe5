/*
 * Finds and checks standing spots for random teleport. In the nether, or when the safety settings
 * are bounded, the vertical search goes to ManagedLocationSafety. Otherwise a heightmap top block
 * is the support, and the block-centered spot above it must pass ManagedLocationSafety.isSafe.
 * Overloads without settings use the unrestricted settings.
 */
package com.fenrorel.resourceworld.rtp;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;
import com.fenrorel.resourceworld.spawn.ManagedLocationSafety;

import java.util.Optional;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class RtpSafetyValidator {
    public Optional<Location> findSafeSurface(World world, int x, int z, boolean allowWater) {
        return findSafeSurface(
                world,
                x,
                z,
                allowWater,
                ResourceWorldSettings.SafetySettings.unrestricted()
        );
    }

    public Optional<Location> findSafeSurface(
            World world,
            int x,
            int z,
            boolean allowWater,
            ResourceWorldSettings.SafetySettings safety
    ) {
        if (world.getEnvironment() == World.Environment.NETHER || safety.bounded()) {
            return ManagedLocationSafety.findSafeVertical(
                    world,
                    x,
                    z,
                    safety,
                    allowWater
            );
        }

        final Block support = findSupport(world, x, z, allowWater);
        // Example: support at y 63 in column (10, -4) gives a destination of (10.5, 64, -3.5) with
        // yaw and pitch 0.
        final Location destination = new Location(
                world,
                x + 0.5,
                support.getY() + 1,
                z + 0.5,
                0.0f,
                0.0f
        );
        return ManagedLocationSafety.isSafe(destination, safety, allowWater)
                ? Optional.of(destination)
                : Optional.empty();
    }

    public boolean isSafeDestination(Location location, boolean allowWater) {
        return isSafeDestination(
                location,
                allowWater,
                ResourceWorldSettings.SafetySettings.unrestricted()
        );
    }

    public boolean isSafeDestination(
            Location location,
            boolean allowWater,
            ResourceWorldSettings.SafetySettings safety
    ) {
        return ManagedLocationSafety.isSafe(location, safety, allowWater);
    }

    private static Block findSupport(World world, int x, int z, boolean allowWater) {
        // With water allowed, a water top block from WORLD_SURFACE becomes the support, so the
        // player stands on the water. Otherwise the highest motion-blocking block that is not
        // leaves is used, which skips tree canopies.
        if (allowWater) {
            final Block surface = world.getHighestBlockAt(x, z, HeightMap.WORLD_SURFACE);
            if (surface.getType() == Material.WATER) {
                return surface;
            }
        }
        return world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
    }
}
