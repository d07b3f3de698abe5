/*
 * Works out where players are sent when they are evacuated. It picks a loaded world from the
 * selector: the word PRIMARY, a world key value, or a world folder name. It refuses that world if
 * it is the managed Resource World. It then returns the world's spawn when ArrivalService judges
 * it safe. Otherwise it scans square rings of columns outward from the spawn and stands a player
 * on the highest non-leaf motion-blocking block, so every failure surfaces as an
 * EvacuationException.
 */
package com.fenrorel.resourceworld.player;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldManager;
import com.fenrorel.resourceworld.spawn.ArrivalService;
import com.fenrorel.resourceworld.world.WorldBootstrapException;
import com.fenrorel.resourceworld.world.WorldStorageLayout;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;

/** Resolves the configured normal world and its safe spawn. */
public final class FallbackDestinationResolver {
    /**
     * Largest ring half-width searched, so the scan covers at most a 65 by 65 square of columns
     * (4225 surface checks) centred on the spawn column.
     */
    private static final int SPAWN_SEARCH_RADIUS = 32;

    private final Server server;
    private final ResourceWorldManager worldManager;
    private final String worldSelector;
    private final boolean useWorldSpawn;

    public FallbackDestinationResolver(
            Server server,
            ResourceWorldSettings settings,
            ResourceWorldManager worldManager) {
        this(
                server,
                worldManager,
                Objects.requireNonNull(settings, "settings").fallback().worldSelector(),
                settings.fallback().useWorldSpawn());
    }

    /**
     * Builds a resolver that always uses the world spawn as the search centre, so the
     * use-world-spawn rejection in resolve never fires for resolvers made this way.
     */
    public FallbackDestinationResolver(Server server, ResourceWorldManager worldManager, String worldSelector) {
        this(server, worldManager, worldSelector, true);
    }

    private FallbackDestinationResolver(
            Server server,
            ResourceWorldManager worldManager,
            String worldSelector,
            boolean useWorldSpawn) {
        this.server = Objects.requireNonNull(server, "server");
        this.worldManager = Objects.requireNonNull(worldManager, "worldManager");
        this.worldSelector = Objects.requireNonNull(worldSelector, "worldSelector");
        this.useWorldSpawn = useWorldSpawn;
    }

    /**
     * Looks up the configured fallback world anew on each call and returns its spawn, or the
     * nearest safe surface spot around it.
     */
    public Location resolve() {
        // The world is looked up on every call, so a fallback world loaded or unloaded after
        // construction is seen the next time.
        World fallbackWorld = resolveFallbackWorld();
        // The PRIMARY branch checks this already, but a world chosen by key or folder name is only
        // checked here.
        if (worldManager.isManagedWorld(fallbackWorld)) {
            throw new EvacuationException("Fallback world resolves to the managed Resource World.");
        }
        // With world spawn disabled there is no other source of a centre point, so resolution
        // fails before the world is inspected.
        if (!useWorldSpawn) {
            throw new EvacuationException(
                    "fallback.use-world-spawn=false is not supported until a custom fallback location is configured.");
        }
        // Works on a copy, so a caller that changes the returned location does not alter the
        // object read from the world.
        Location configuredSpawn = fallbackWorld.getSpawnLocation().clone();
        if (ArrivalService.isSafe(configuredSpawn)) {
            return configuredSpawn;
        }
        // Radius 0 tests the surface of the spawn column itself, which helps when the configured
        // spawn Y is buried or floating.
        int centerX = configuredSpawn.getBlockX();
        int centerZ = configuredSpawn.getBlockZ();
        for (int radius = 0; radius <= SPAWN_SEARCH_RADIUS; radius++) {
            Location candidate = findSafeRingCandidate(fallbackWorld, centerX, centerZ, radius);
            if (candidate != null) {
                // surfaceCandidate builds locations with zero yaw and pitch, so the spawn's facing
                // is copied over.
                candidate.setYaw(configuredSpawn.getYaw());
                candidate.setPitch(configuredSpawn.getPitch());
                return candidate;
            }
        }
        // All 33 rings, radius 0 through 32, held no safe column.
        throw new EvacuationException("No safe evacuation destination was found near the configured fallback world spawn.");
    }

    private World resolveFallbackWorld() {
        // The word is matched case-insensitively, so a world whose key or folder is literally
        // named primary can only be reached through this branch.
        if (worldSelector.equalsIgnoreCase("PRIMARY")) {
            try {
                World primary = WorldStorageLayout.primaryWorld(server);
                if (worldManager.isManagedWorld(primary)) {
                    throw new EvacuationException("The Paper primary overworld cannot be the managed Resource World fallback.");
                }
                return primary;
            } catch (WorldBootstrapException exception) {
                throw new EvacuationException("Paper primary overworld could not be resolved for evacuation fallback.", exception);
            }
        }
        // The first world in server.getWorlds order whose key value or folder name matches wins,
        // and within one world the key is tried before the folder.
        String normalized = worldSelector.toLowerCase(Locale.ROOT);
        for (World world : server.getWorlds()) {
            if (world.getKey().value().equalsIgnoreCase(normalized)) {
                return world;
            }
            // The folder name comes from the absolute normalized path; getFileName returns null
            // for a root path, hence the guard.
            Path fileName = world.getWorldPath().toAbsolutePath().normalize().getFileName();
            if (fileName != null && fileName.toString().equalsIgnoreCase(worldSelector)) {
                return world;
            }
        }
        // Worlds that are not loaded are never loaded here, so the selector must name a world that
        // is already open.
        throw new EvacuationException("Configured fallback world '" + worldSelector + "' is not currently loaded.");
    }

    /**
     * Walks the ring perimeter once: full-width north and south edges first, then west and east
     * edges without their corners. For radius 1 that is six columns in the first loop and two in
     * the second, 8 in all, and radius r gives 8r. The first safe column found is returned.
     */
    private static Location findSafeRingCandidate(World world, int centerX, int centerZ, int radius) {
        if (radius == 0) {
            return surfaceCandidate(world, centerX, centerZ);
        }
        for (int offset = -radius; offset <= radius; offset++) {
            Location north = surfaceCandidate(world, centerX + offset, centerZ - radius);
            if (north != null) {
                return north;
            }
            Location south = surfaceCandidate(world, centerX + offset, centerZ + radius);
            if (south != null) {
                return south;
            }
        }
        for (int offset = -radius + 1; offset < radius; offset++) {
            Location west = surfaceCandidate(world, centerX - radius, centerZ + offset);
            if (west != null) {
                return west;
            }
            Location east = surfaceCandidate(world, centerX + radius, centerZ + offset);
            if (east != null) {
                return east;
            }
        }
        return null;
    }

    private static Location surfaceCandidate(World world, int x, int z) {
        // Leaves are ignored by this heightmap, so the support block may sit under a canopy;
        // ArrivalService.isSafe then judges the spot.
        int supportY = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
        // The +0.5 offsets centre the player on the block, and +1 puts the feet on top of it, so
        // support at Y 63 gives feet at Y 64.
        Location candidate = new Location(world, x + 0.5D, supportY + 1.0D, z + 0.5D);
        return ArrivalService.isSafe(candidate) ? candidate : null;
    }
}
