/*
 * Decides, without changing any block, whether a position is a safe place for a player to stand. A
 * position is safe when it is inside the world border, outside the End exit portal square in the
 * End, within an allowed feet-Y range, above a solid or optionally water support block, and has
 * two clear body blocks above that. findSafeVertical searches one column from the top feet Y down
 * and returns the first position that isSafe accepts. minimumFeetY and maximumFeetY set that range
 * for both the scan and the single check, so the two agree.
 */
package com.fenrorel.resourceworld.spawn;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/** Non-mutating safety rules for managed player locations. */
public final class ManagedLocationSafety {
    /**
     * Cap on feet Y in the Nether. For example, a Nether with max height 256 gets min(254, 126) =
     * 126, so the head block is at most 127.
     */
    public static final int NETHER_MAXIMUM_FEET_Y = 126;
    /**
     * Inclusive radius: X and Z from -3 to 3 each, a 7 by 7 square of columns around the origin.
     */
    public static final int END_EXIT_PORTAL_STRUCTURE_RADIUS = 3;

    /**
     * Rejected both as the support block and as either body block, even where the block is solid
     * or passable.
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

    private ManagedLocationSafety() {
    }

    /**
     * A null location or a location without a world returns false instead of throwing, but a null
     * safety throws. The block at y - 1 is the support, and the blocks at y and y + 1 hold the
     * feet and head.
     */
    public static boolean isSafe(
            Location location,
            ResourceWorldSettings.SafetySettings safety,
            boolean allowWaterSupport) {
        Objects.requireNonNull(safety, "safety");
        World world = location == null ? null : location.getWorld();
        if (world == null || !world.getWorldBorder().isInside(location)) {
            return false;
        }

        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // The reserved square is checked only in the End; elsewhere the same columns are allowed.
        if (world.getEnvironment() == World.Environment.THE_END
                && isEndExitPortalReserved(x, z)) {
            return false;
        }
        if (!isFeetYAllowed(world, safety, y)) {
            return false;
        }
        // Evaluation stops at the first failing block, so body blocks are read only when the
        // support passes.
        return isSafeSupport(world.getBlockAt(x, y - 1, z), allowWaterSupport)
                && isSafeBody(world.getBlockAt(x, y, z))
                && isSafeBody(world.getBlockAt(x, y + 1, z));
    }

    /** Scans from the higher valid player-body position downward over an exact column. */
    public static Optional<Location> findSafeVertical(
            World world,
            int x,
            int z,
            ResourceWorldSettings.SafetySettings safety,
            boolean allowWaterSupport) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(safety, "safety");
        // If the configured bounds cross, for example a minimum of 70 and a maximum of 60, no
        // column can qualify and the loop is skipped.
        int minimum = minimumFeetY(world, safety);
        int maximum = maximumFeetY(world, safety);
        if (minimum > maximum) {
            return Optional.empty();
        }
        // Scanning top-down returns the highest safe feet Y. Each candidate is centred in its
        // block with zero yaw and pitch, and it passes through the same range and border checks as
        // a direct isSafe call.
        for (int feetY = maximum; feetY >= minimum; feetY--) {
            Location candidate = new Location(world, x + 0.5D, feetY, z + 0.5D, 0.0F, 0.0F);
            if (isSafe(candidate, safety, allowWaterSupport)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    public static int minimumFeetY(World world, ResourceWorldSettings.SafetySettings safety) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(safety, "safety");
        // One above the world floor, so the support block at feet - 1 is still inside the world.
        // For example, min height -64 gives -63, and a configured minimum of 10 raises it to 10.
        int minimum = world.getMinHeight() + 1;
        if (safety.minimumY().isPresent()) {
            minimum = Math.max(minimum, safety.minimumY().orElseThrow());
        }
        return minimum;
    }

    public static int maximumFeetY(World world, ResourceWorldSettings.SafetySettings safety) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(safety, "safety");
        // getMaxHeight is exclusive, so feet at max - 2 puts the head on the topmost block. For
        // example, 320 gives feet 318 and head 319.
        int maximum = world.getMaxHeight() - 2;
        if (safety.maximumY().isPresent()) {
            maximum = Math.min(maximum, safety.maximumY().orElseThrow());
        }
        if (world.getEnvironment() == World.Environment.NETHER) {
            maximum = Math.min(maximum, NETHER_MAXIMUM_FEET_Y);
        }
        return maximum;
    }

    public static boolean isEndExitPortalReserved(int blockX, int blockZ) {
        return blockX >= -END_EXIT_PORTAL_STRUCTURE_RADIUS
                && blockX <= END_EXIT_PORTAL_STRUCTURE_RADIUS
                && blockZ >= -END_EXIT_PORTAL_STRUCTURE_RADIUS
                && blockZ <= END_EXIT_PORTAL_STRUCTURE_RADIUS;
    }

    private static boolean isFeetYAllowed(
            World world,
            ResourceWorldSettings.SafetySettings safety,
            int feetY) {
        return feetY >= minimumFeetY(world, safety) && feetY <= maximumFeetY(world, safety);
    }

    /**
     * Dangerous blocks are rejected first, so a solid magma block or campfire never counts as
     * support. Water counts only when the caller allows it, and any other block must be solid and
     * not liquid.
     */
    private static boolean isSafeSupport(Block block, boolean allowWaterSupport) {
        Material type = block.getType();
        if (DANGEROUS_BLOCKS.contains(type)) {
            return false;
        }
        if (type == Material.WATER) {
            return allowWaterSupport;
        }
        return block.isSolid() && !block.isLiquid();
    }

    /**
     * The block must be passable and not liquid. The dangerous check then also excludes passable
     * hazards such as fire or a sweet berry bush.
     */
    private static boolean isSafeBody(Block block) {
        return block.isPassable()
                && !block.isLiquid()
                && !DANGEROUS_BLOCKS.contains(block.getType());
    }
}
