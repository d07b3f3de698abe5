// Stand-in for the Paper server API (no registry serves it here). Terrain is computed from the seed
// and the column: heights around sea level that differ by seed, water up to sea level, grass on
// stone, bedrock at the bottom. Block changes are kept while the world is loaded.
package org.bukkit;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class World {
    private static final int MIN_HEIGHT = -64;
    private static final int MAX_HEIGHT = 320;
    private static final int SEA_LEVEL = 63;

    public enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }

    private final Server server;
    private final NamespacedKey key;
    private final Environment environment;
    private final Path path;
    private final long seed;
    private final double phaseX;
    private final double phaseZ;
    private final WorldBorder border = new WorldBorder(this);
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private final Map<List<Integer>, Material> changedBlocks = new HashMap<>();
    private Location spawn;

    World(Server server, NamespacedKey key, Environment environment, Path path, long seed) {
        this.server = server;
        this.key = key;
        this.environment = environment;
        this.path = path;
        this.seed = seed;
        this.phaseX = (seed & 0xFFFF) / 997.0D;
        this.phaseZ = ((seed >>> 16) & 0xFFFF) / 991.0D;
        this.spawn = new Location(this, 0.5D, getHighestBlockYAt(0, 0, HeightMap.MOTION_BLOCKING_NO_LEAVES) + 1, 0.5D);
    }

    public NamespacedKey getKey() {
        return key;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Path getWorldPath() {
        return path;
    }

    public long getSeed() {
        return seed;
    }

    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).toList();
    }

    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    public int getSeaLevel() {
        return SEA_LEVEL;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public Location getSpawnLocation() {
        return spawn.clone();
    }

    public boolean setSpawnLocation(Location location) {
        if (location.getWorld() != this) {
            return false;
        }
        spawn = location.clone();
        return true;
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        // A rule that was never set gives null here; Paper returns the rule's default value.
        return (T) gameRules.get(rule);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getHighestBlockAt(int x, int z, HeightMap heightMap) {
        return getBlockAt(x, getHighestBlockYAt(x, z, heightMap), z);
    }

    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        for (int y = MAX_HEIGHT - 1; y > MIN_HEIGHT; y--) {
            Material type = typeAt(x, y, z);
            boolean counts = heightMap == HeightMap.WORLD_SURFACE
                    ? type != Material.AIR
                    : type.isSolid() || type.isLiquid();
            if (counts) {
                return y;
            }
        }
        return MIN_HEIGHT;
    }

    /**
     * Completes at once and ignores both flags; in Paper, with generate false, an ungenerated
     * chunk completes as null.
     */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate, boolean urgent) {
        return CompletableFuture.completedFuture(new Chunk(this, x, z));
    }

    /** The block type at a position: a change made while loaded, else the seed's terrain. */
    public Material typeAt(int x, int y, int z) {
        Material changed = changedBlocks.get(List.of(x, y, z));
        if (changed != null) {
            return changed;
        }
        int height = terrainHeight(x, z);
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT || y > Math.max(height, SEA_LEVEL - 1)) {
            return Material.AIR;
        }
        if (y == MIN_HEIGHT) {
            return Material.BEDROCK;
        }
        if (y > height) {
            return Material.WATER;
        }
        return y == height ? Material.GRASS_BLOCK : Material.STONE;
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        changedBlocks.put(List.of(x, y, z), type);
    }

    private int terrainHeight(int x, int z) {
        return 66 + (int) Math.round(4.0D * Math.sin(x / 17.0D + phaseX) + 4.0D * Math.cos(z / 13.0D + phaseZ));
    }
}
