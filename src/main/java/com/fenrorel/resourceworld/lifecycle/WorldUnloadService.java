/*
 * Unloads a managed world without saving and checks the registration on both sides of the call.
 * The world registered under its key must be the exact instance passed in, the server must accept
 * the unload, and a later lookup must find nothing.
 */
package com.fenrorel.resourceworld.lifecycle;

import java.util.Objects;

import org.bukkit.Server;
import org.bukkit.World;

/**
 * Unloads the managed world from the server without saving it and verifies
 * that it is no longer registered afterwards.
 */
public final class WorldUnloadService {
    private final Server server;

    public WorldUnloadService(Server server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    public void unload(World world) {
        Objects.requireNonNull(world, "world");

        World registered = server.getWorld(world.getKey());
        // Reference comparison rejects even an equal but different World object registered under
        // the same key.
        if (registered != world) {
            throw new IllegalStateException(
                    "Managed Resource World registration changed unexpectedly before unload.");
        }

        if (!server.unloadWorld(world, false)) {
            throw new IllegalStateException("Paper refused to unload the managed Resource World.");
        }

        if (server.getWorld(world.getKey()) != null) {
            throw new IllegalStateException(
                    "Managed Resource World remains registered after unload.");
        }
    }
}
