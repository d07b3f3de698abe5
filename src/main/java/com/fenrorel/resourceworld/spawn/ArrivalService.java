/*
 * Chooses the arrival point of a managed world and makes it the world spawn. establish scans
 * square rings outward from the floored border center, from radius 0 up to the configured search
 * radius, and takes the first cell whose natural standing spot passes ManagedLocationSafety.
 * Nether cells use a vertical scan; other worlds use the heightmap surface. If no cell qualifies
 * and the emergency platform is enabled, it builds a 3x3 platform of a checked material, moved off
 * the End exit-podium area when needed, then rechecks the spot and sets spawn. store and restore
 * convert between a Location and the persisted StoredLocation.
 */
package com.fenrorel.resourceworld.spawn;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;
import com.fenrorel.resourceworld.persistence.StoredLocation;
import com.fenrorel.resourceworld.world.WorldBootstrapException;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/** Establishes and persists a deterministic, safety-validated arrival location. */
public final class ArrivalService {
    /**
     * Materials refused as the emergency platform block.
     */
    private static final Set<Material> DANGEROUS_BLOCKS = EnumSet.of(
        Material.CACTUS,
        Material.MAGMA_BLOCK,
        Material.CAMPFIRE,
        Material.SOUL_CAMPFIRE,
        Material.FIRE,
        Material.SOUL_FIRE,
        Material.POWDER_SNOW,
        Material.SWEET_BERRY_BUSH,
        Material.WITHER_ROSE,
        Material.LAVA);

    /**
     * Returns the first safe candidate in ring order, so the same terrain and settings give the
     * same spot; spawn is set before returning, and a rejected setSpawnLocation throws.
     */
    public Location establish(World world, ResourceWorldSettings settings) {
        // Flooring maps a border center of -0.5 to block -1, where a plain int cast would give 0.
        int centerX = floorToBlock(settings.border().centerX());
        int centerZ = floorToBlock(settings.border().centerZ());
        int searchRadius = settings.arrival().searchRadius();

        // Radius 0 checks only the center; radius r checks the 8r cells of the ring's edge. A
        // search radius of 2 therefore examines 1 + 8 + 16 = 25 columns before falling back.
        for (int radius = 0; radius <= searchRadius; radius++) {
            Location candidate = findRingCandidate(world, centerX, centerZ, radius, settings.safety());
            if (candidate != null) {
                setWorldSpawn(world, candidate);
                return candidate;
            }
        }

        // Without a natural spot, the platform is the only fallback; if it is disabled, establish
        // throws rather than return an unchecked spot.
        if (!settings.arrival().emergencyPlatform()) {
            throw new WorldBootstrapException("No safe natural arrival point was found and arrival.emergency-platform is disabled.");
        }
        // matchMaterial returns null for unknown names; the material must also be a solid block
        // and not in DANGEROUS_BLOCKS.
        Material platformMaterial = Material.matchMaterial(settings.arrival().platformMaterial());
        if (platformMaterial == null || !platformMaterial.isBlock() || !platformMaterial.isSolid() || DANGEROUS_BLOCKS.contains(platformMaterial)) {
            throw new WorldBootstrapException("Configured emergency arrival platform material is not a safe solid block.");
        }

        Location platformArrival = createEmergencyPlatform(world, centerX, centerZ, platformMaterial, settings.safety());
        setWorldSpawn(world, platformArrival);
        return platformArrival;
    }

    /**
     * Only the value part of the world key is stored, not its namespace; coordinates keep their
     * fractional part and rotation.
     */
    public static StoredLocation store(Location location) {
        World world = location.getWorld();
        if (world == null) {
            throw new WorldBootstrapException("Cannot persist an arrival location without a world.");
        }
        return new StoredLocation(world.getKey().value(), location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * The caller supplies the World; the stored world name is not consulted here.
     */
    public static Location restore(World world, StoredLocation stored) {
        return new Location(world, stored.x(), stored.y(), stored.z(), stored.yaw(), stored.pitch());
    }

    public static boolean isSafe(Location location) {
        // Checks safety without any configured Y-range restriction.
        return isSafe(location, ResourceWorldSettings.SafetySettings.unrestricted());
    }

    public static boolean isSafe(Location location, ResourceWorldSettings.SafetySettings safety) {
        return ManagedLocationSafety.isSafe(location, safety, false);
    }

    /**
     * Within a ring, the north and south rows are interleaved from west to east, then the west and
     * east columns without corners. For radius 1 around (0,0) the order is (-1,-1), (-1,1),
     * (0,-1), (0,1), (1,-1), (1,1), (-1,0), (1,0).
     */
    private static Location findRingCandidate(World world, int centerX, int centerZ, int radius, ResourceWorldSettings.SafetySettings safety) {
        if (radius == 0) {
            return naturalCandidate(world, centerX, centerZ, safety);
        }
        for (int offset = -radius; offset <= radius; offset++) {
            Location north = naturalCandidate(world, centerX + offset, centerZ - radius, safety);
            if (north != null) {
                return north;
            }
            Location south = naturalCandidate(world, centerX + offset, centerZ + radius, safety);
            if (south != null) {
                return south;
            }
        }
        // The bounds leave out the corners, which the north and south rows already tried.
        for (int offset = -radius + 1; offset < radius; offset++) {
            Location west = naturalCandidate(world, centerX - radius, centerZ + offset, safety);
            if (west != null) {
                return west;
            }
            Location east = naturalCandidate(world, centerX + radius, centerZ + offset, safety);
            if (east != null) {
                return east;
            }
        }
        return null;
    }

    /**
     * In the Nether the candidate comes from ManagedLocationSafety's vertical search under the
     * safety settings, not from the heightmap top.
     */
    private static Location naturalCandidate(World world, int x, int z, ResourceWorldSettings.SafetySettings safety) {
        if (world.getEnvironment() == World.Environment.NETHER) {
            return ManagedLocationSafety.findSafeVertical(world, x, z, safety, false).orElse(null);
        }
        return surfaceCandidate(world, x, z, safety);
    }

    private static Location surfaceCandidate(World world, int x, int z, ResourceWorldSettings.SafetySettings safety) {
        // This heightmap ignores leaves, so under a tree the support is the highest
        // motion-blocking non-leaf block, and the feet go one block above it.
        Block support = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
        int feetY = support.getY() + 1;
        Location candidate = new Location(world, x + 0.5D, feetY, z + 0.5D, 0F, 0F);
        return isSafe(candidate, safety) ? candidate : null;
    }

    private static Location createEmergencyPlatform(
        World world,
        int centerX,
        int centerZ,
        Material material,
        ResourceWorldSettings.SafetySettings safety) {
        // Outside the End this is the border center itself; in the End it may move so the 3x3
        // footprint avoids the exit podium.
        PlatformCenter platformCenter = selectEmergencyPlatformCenter(world, centerX, centerZ);
        int platformCenterX = platformCenter.x();
        int platformCenterZ = platformCenter.z();
        int supportY;
        // Unbounded non-Nether worlds build above the terrain: with sea level 63 and the highest
        // block at 70, supportY = max(65, 72) = 72 and the feet stand at 73.
        if (world.getEnvironment() != World.Environment.NETHER && !safety.bounded()) {
            Block highest = world.getHighestBlockAt(platformCenterX, platformCenterZ, HeightMap.WORLD_SURFACE);
            // supportY + 2 is the top cleared block, so capping supportY at maxHeight - 3 keeps
            // that block at maxHeight - 1, the highest buildable Y.
            int maximumSupportY = world.getMaxHeight() - 3;
            supportY = Math.max(world.getSeaLevel() + 2, highest.getY() + 2);
            if (supportY > maximumSupportY) {
                supportY = maximumSupportY;
            }
            if (supportY <= world.getMinHeight()) {
                throw new WorldBootstrapException("No safe build height is available for the emergency arrival platform.");
            }
        } else {
            // Nether or bounded worlds: clamp the sea-level-preferred feet Y into
            // the configured [minimum, maximum] range and build the support below it.
            int minimumFeetY = ManagedLocationSafety.minimumFeetY(world, safety);
            int maximumFeetY = ManagedLocationSafety.maximumFeetY(world, safety);
            if (minimumFeetY > maximumFeetY) {
                throw new WorldBootstrapException("No safe configured Y range is available for the emergency arrival platform.");
            }
            int preferredFeetY = world.getSeaLevel() + 2;
            // Example: range [10, 100] and sea level 63 give preferred 65, feet 65 and support 64;
            // a range of [80, 100] would lift the feet to 80.
            int feetY = Math.max(minimumFeetY, Math.min(maximumFeetY, preferredFeetY));
            supportY = feetY - 1;
        }
        // This first pass only validates all nine columns, so a border or podium failure throws
        // before any block is changed.
        for (int xOffset = -1; xOffset <= 1; xOffset++) {
            for (int zOffset = -1; zOffset <= 1; zOffset++) {
                int x = platformCenterX + xOffset;
                int z = platformCenterZ + zOffset;
                Location bodyLocation = new Location(world, x + 0.5D, supportY + 1, z + 0.5D);
                if (!world.getWorldBorder().isInside(bodyLocation)) {
                    throw new WorldBootstrapException("Configured border is too small for the emergency arrival platform.");
                }
                if (world.getEnvironment() == World.Environment.THE_END
                    && ManagedLocationSafety.isEndExitPortalReserved(x, z)) {
                    throw new WorldBootstrapException("Emergency End arrival platform would overlap the reserved exit-podium footprint.");
                }
            }
        }
        for (int xOffset = -1; xOffset <= 1; xOffset++) {
            for (int zOffset = -1; zOffset <= 1; zOffset++) {
                int x = platformCenterX + xOffset;
                int z = platformCenterZ + zOffset;
                // Places a support block with two air blocks above it for a standing player; false
                // skips physics updates while placing.
                world.getBlockAt(x, supportY, z).setType(material, false);
                world.getBlockAt(x, supportY + 1, z).setType(Material.AIR, false);
                world.getBlockAt(x, supportY + 2, z).setType(Material.AIR, false);
            }
        }
        Location arrival = new Location(world, platformCenterX + 0.5D, supportY + 1, platformCenterZ + 0.5D, 0F, 0F);
        // The finished spot is rechecked with the same safety settings, and establish throws
        // instead of returning it if the check fails.
        if (!isSafe(arrival, safety)) {
            throw new WorldBootstrapException("Emergency arrival platform did not produce a safe arrival location.");
        }
        return arrival;
    }

    /**
     * Returns the preferred center unless the world is the End and that footprint is disallowed.
     * The search then uses the same ring order as findRingCandidate up to radius 10, which is at
     * most 440 further centers.
     */
    private static PlatformCenter selectEmergencyPlatformCenter(World world, int preferredX, int preferredZ) {
        if (world.getEnvironment() != World.Environment.THE_END
            || platformFootprintAllowed(world, preferredX, preferredZ)) {
            return new PlatformCenter(preferredX, preferredZ);
        }
        // Search outward from the border center in deterministic ring order for
        // a center whose 3x3 footprint avoids the reserved exit-portal area and
        // stays inside the world border.
        int searchRadius = 10;
        for (int radius = 1; radius <= searchRadius; radius++) {
            for (int offset = -radius; offset <= radius; offset++) {
                int northX = preferredX + offset;
                int northZ = preferredZ - radius;
                if (platformFootprintAllowed(world, northX, northZ)) {
                    return new PlatformCenter(northX, northZ);
                }
                int southX = preferredX + offset;
                int southZ = preferredZ + radius;
                if (platformFootprintAllowed(world, southX, southZ)) {
                    return new PlatformCenter(southX, southZ);
                }
            }
            for (int offset = -radius + 1; offset < radius; offset++) {
                int westX = preferredX - radius;
                int westZ = preferredZ + offset;
                if (platformFootprintAllowed(world, westX, westZ)) {
                    return new PlatformCenter(westX, westZ);
                }
                int eastX = preferredX + radius;
                int eastZ = preferredZ + offset;
                if (platformFootprintAllowed(world, eastX, eastZ)) {
                    return new PlatformCenter(eastX, eastZ);
                }
            }
        }
        throw new WorldBootstrapException("No safe emergency End arrival platform center exists outside the reserved exit-podium footprint.");
    }

    private static boolean platformFootprintAllowed(World world, int centerX, int centerZ) {
        // Border checks use one Y, sea level + 1 clamped into [minHeight + 1, maxHeight - 2]; for
        // example, sea level 63 in a world spanning -64 to 320 gives 64.
        int testY = Math.max(world.getMinHeight() + 1, Math.min(world.getMaxHeight() - 2, world.getSeaLevel() + 1));
        for (int xOffset = -1; xOffset <= 1; xOffset++) {
            for (int zOffset = -1; zOffset <= 1; zOffset++) {
                int x = centerX + xOffset;
                int z = centerZ + zOffset;
                if (ManagedLocationSafety.isEndExitPortalReserved(x, z)) {
                    return false;
                }
                if (!world.getWorldBorder().isInside(new Location(world, x + 0.5D, testY, z + 0.5D))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void setWorldSpawn(World world, Location location) {
        // setSpawnLocation reports failure by returning false, so the false result is turned into
        // a WorldBootstrapException.
        if (!world.setSpawnLocation(location)) {
            throw new WorldBootstrapException("Paper rejected the managed Resource World spawn location.");
        }
    }

    private static int floorToBlock(double coordinate) {
        return (int) Math.floor(coordinate);
    }

    private record PlatformCenter(int x, int z) {
    }
}
