/*
 * Creates or loads a world under a given key through the Bukkit server. It refuses any result
 * whose storage is not the exact keyed-world folder that WorldStorageLayout derives from the
 * primary overworld. Both entry points check the on-disk path before asking the server for a
 * world, and afterwards check the returned world's key, environment and folder, throwing
 * WorldBootstrapException on any mismatch. Creating or loading through the server is attempted
 * only while the server is not ticking worlds; returning an already loaded world skips that check.
 */
package com.fenrorel.resourceworld.world;

import java.nio.file.Path;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;

public final class WorldFactory {
    /**
     * Used to look up loaded worlds, to create worlds, and to find the primary overworld that the
     * path checks start from.
     */
    private final Server server;

    public WorldFactory(Server server) {
        this.server = server;
    }

    /**
     * For fresh creation the target folder need not exist yet, but it must equal the path proven
     * by WorldStorageLayout with no linked ancestors, and no world may already be loaded under the
     * key.
     */
    public World createFresh(NamespacedKey worldKey, World.Environment environment, long seed, Path expectedWorldFolder) {
        requireWorldMutationWindow();
        validateCreationStorage(worldKey, expectedWorldFolder);
        if (server.getWorld(worldKey) != null) {
            throw new WorldBootstrapException("A world with key '" + worldKey + "' is already loaded; fresh creation is refused.");
        }

        // The seed is applied only here; loadExisting sets no seed on its creator.
        WorldCreator creator = WorldCreator.ofKey(worldKey)
                .environment(environment)
                .type(WorldType.NORMAL)
                .seed(seed);
        World world = server.createWorld(creator);
        if (world == null) {
            throw new WorldBootstrapException("Paper returned no world for key '" + worldKey + "'.");
        }
        validateLoadedIdentity(world, worldKey, environment, expectedWorldFolder);
        return world;
    }

    /**
     * The folder must already exist as a real directory at the exact keyed path before anything is
     * returned or loaded. An already loaded world is returned after the identity check without
     * calling createWorld.
     */
    public World loadExisting(NamespacedKey worldKey, World.Environment environment, Path expectedWorldFolder) {
        validateExistingStorage(worldKey, expectedWorldFolder);
        World loaded = server.getWorld(worldKey);
        if (loaded != null) {
            validateLoadedIdentity(loaded, worldKey, environment, expectedWorldFolder);
            return loaded;
        }

        requireWorldMutationWindow();
        WorldCreator creator = WorldCreator.ofKey(worldKey)
                .environment(environment)
                .type(WorldType.NORMAL);
        World world = server.createWorld(creator);
        if (world == null) {
            throw new WorldBootstrapException("Paper could not load managed world key '" + worldKey + "'.");
        }
        validateLoadedIdentity(world, worldKey, environment, expectedWorldFolder);
        return world;
    }


    private void validateCreationStorage(NamespacedKey worldKey, Path expectedWorldFolder) {
        Path provenExpected = WorldStorageLayout.requireSafeCreationWorldFolder(server, worldKey);
        Path suppliedExpected = expectedWorldFolder.toAbsolutePath().normalize();
        if (!suppliedExpected.equals(provenExpected)) {
            throw new WorldBootstrapException("Managed world creation path does not match Paper's proven keyed-world path. Expected '"
                    + provenExpected + "' but received '" + suppliedExpected + "'.");
        }
    }

    private void validateExistingStorage(NamespacedKey worldKey, Path expectedWorldFolder) {
        WorldStorageLayout.requireUnlinkedExistingWorldFolder(WorldStorageLayout.primaryWorldFolder(server), worldKey, expectedWorldFolder);
    }

    private void requireWorldMutationWindow() {
        if (server.isTickingWorlds()) {
            throw new WorldBootstrapException("Paper is currently ticking worlds; managed world create/load is deferred for safety.");
        }
    }

    /**
     * Runs on every successful path. The final call repeats the storage check against the folder
     * the server actually used, so a folder that is now a symbolic link, or sits under one, is
     * rejected.
     */
    private void validateLoadedIdentity(World world, NamespacedKey expectedKey, World.Environment expectedEnvironment, Path expectedWorldFolder) {
        if (!world.getKey().equals(expectedKey)) {
            throw new WorldBootstrapException("Paper loaded an unexpected world key. Expected '" + expectedKey + "' but received '" + world.getKey() + "'.");
        }
        if (world.getEnvironment() != expectedEnvironment) {
            throw new WorldBootstrapException("Managed world environment mismatch. Expected " + expectedEnvironment + " but received " + world.getEnvironment() + ".");
        }
        Path actualWorldFolder = world.getWorldPath().toAbsolutePath().normalize();
        Path expected = expectedWorldFolder.toAbsolutePath().normalize();
        if (!actualWorldFolder.equals(expected)) {
            throw new WorldBootstrapException("Managed world path mismatch. Expected '" + expected + "' but Paper loaded '" + actualWorldFolder + "'.");
        }
        WorldStorageLayout.requireUnlinkedExistingWorldFolder(WorldStorageLayout.primaryWorldFolder(server), expectedKey, actualWorldFolder);
    }
}
