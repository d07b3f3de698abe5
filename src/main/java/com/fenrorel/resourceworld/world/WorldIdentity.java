/*
 * Turns a managed world name into a key in the minecraft namespace.
 */
package com.fenrorel.resourceworld.world;

import org.bukkit.NamespacedKey;

public final class WorldIdentity {
    private WorldIdentity() {
    }

    public static NamespacedKey keyFor(String managedWorldName) {
        return NamespacedKey.minecraft(managedWorldName);
    }
}
