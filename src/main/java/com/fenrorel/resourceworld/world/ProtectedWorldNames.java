/*
 * Lists the world names that must never be taken as managed world names. It combines the primary
 * world's folder name with its dimension suffixes and three fixed dimension names. For example, a
 * folder "world" yields world, world_nether, world_the_end, overworld, the_nether and the_end.
 */
package com.fenrorel.resourceworld.world;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.World;

/** Expands the primary world folder name into the set of protected world names. */
public final class ProtectedWorldNames {
    private ProtectedWorldNames() {
    }

    public static Set<String> resolve(Server server) {
        Objects.requireNonNull(server, "server");
        World primaryWorld = WorldStorageLayout.primaryWorld(server);
        // The path is made absolute and normalised before taking the last element. getFileName is
        // null for a root path, and the method refuses that case rather than protecting nothing.
        Path fileName = primaryWorld.getWorldPath().toAbsolutePath().normalize().getFileName();
        if (fileName == null || fileName.toString().isBlank()) {
            throw new IllegalStateException("Paper primary world folder name cannot be determined safely.");
        }

        String primary = fileName.toString();
        Set<String> protectedNames = new LinkedHashSet<>();
        protectedNames.add(primary);
        protectedNames.add(primary + "_nether");
        protectedNames.add(primary + "_the_end");
        protectedNames.add("overworld");
        protectedNames.add("the_nether");
        protectedNames.add("the_end");
        // Returns an unmodifiable copy. Set.copyOf does not promise to keep the insertion order of
        // the LinkedHashSet.
        return Set.copyOf(protectedNames);
    }
}
