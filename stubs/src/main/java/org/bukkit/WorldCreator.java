// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit;

public final class WorldCreator {
    private final NamespacedKey key;
    private World.Environment environment = World.Environment.NORMAL;
    private Long seed;

    private WorldCreator(NamespacedKey key) {
        this.key = key;
    }

    public static WorldCreator ofKey(NamespacedKey key) {
        return new WorldCreator(key);
    }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    /**
     * The type is ignored here, while Paper's WorldCreator keeps it for the world it creates.
     */
    public WorldCreator type(WorldType type) {
        return this;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    public NamespacedKey key() {
        return key;
    }

    public World.Environment environment() {
        return environment;
    }

    /** Null when no seed was given. */
    public Long seed() {
        return seed;
    }
}
