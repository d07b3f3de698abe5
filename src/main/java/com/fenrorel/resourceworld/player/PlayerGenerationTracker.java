/*
 * Records in a player's persistent data which managed world instance and generation they were
 * stamped for, and checks that record against the current descriptor. markCurrent writes the world
 * id, the ownership token as a string and the active generation. matchesCurrent reads the three
 * values back and passes them to the static matches. A player never stamped, or stamped under
 * another token or an earlier generation, does not match.
 */
package com.fenrorel.resourceworld.player;

import com.fenrorel.resourceworld.lifecycle.ResourceWorldManager;
import com.fenrorel.resourceworld.world.ManagedWorldDescriptor;

import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stamps and validates the managed world identity carried by a player's persistent data.
 */
public final class PlayerGenerationTracker {

    private final ResourceWorldManager worldManager;
    private final NamespacedKey resourceWorldIdKey;
    private final NamespacedKey ownershipTokenKey;
    /**
     * All three keys are namespaced under the plugin; changing a key string leaves values already
     * stored on players unreadable.
     */
    private final NamespacedKey generationKey;

    public PlayerGenerationTracker(JavaPlugin plugin, ResourceWorldManager worldManager) {
        Objects.requireNonNull(plugin, "plugin");
        this.worldManager = Objects.requireNonNull(worldManager, "worldManager");
        resourceWorldIdKey = new NamespacedKey(plugin, "managed_world_id");
        ownershipTokenKey = new NamespacedKey(plugin, "managed_ownership_token");
        generationKey = new NamespacedKey(plugin, "managed_generation");
    }

    /**
     * Stamps the player with the managed world's current generation identity. The player must be
     * in the managed world and a generation must be committed.
     */
    public void markCurrent(Player player) {
        Objects.requireNonNull(player, "player");
        if (!worldManager.isManagedWorld(player.getWorld())) {
            throw new IllegalArgumentException(
                    "Resource World generation identity can only be stamped while the player is in the managed world.");
        }
        ManagedWorldDescriptor descriptor = worldManager.descriptor();
        // A generation of zero or below means nothing is committed, and stamping it would let
        // players match a world that was never finished.
        if (descriptor.activeGeneration() <= 0L) {
            throw new IllegalStateException("Managed Resource World does not have a committed active generation.");
        }
        PersistentDataContainer data = player.getPersistentDataContainer();
        data.set(resourceWorldIdKey, PersistentDataType.STRING, descriptor.resourceWorldId());
        // The token is stored in its toString form because matches compares against that same
        // string form.
        data.set(ownershipTokenKey, PersistentDataType.STRING, descriptor.ownershipToken().toString());
        data.set(generationKey, PersistentDataType.LONG, descriptor.activeGeneration());
    }

    public boolean matchesCurrent(Player player) {
        Objects.requireNonNull(player, "player");
        PersistentDataContainer data = player.getPersistentDataContainer();
        return matches(
                data.get(resourceWorldIdKey, PersistentDataType.STRING),
                data.get(ownershipTokenKey, PersistentDataType.STRING),
                data.get(generationKey, PersistentDataType.LONG),
                worldManager.descriptor());
    }

    /**
     * Static and package-visible so the comparison can be exercised without a live player. Any
     * missing stored value gives false. The generation is unboxed before comparing, so equal
     * values in separate Long objects still match.
     */
    static boolean matches(
            String storedResourceWorldId,
            String storedOwnershipToken,
            Long storedGeneration,
            ManagedWorldDescriptor descriptor) {
        Objects.requireNonNull(descriptor, "descriptor");
        return storedResourceWorldId != null
                && storedOwnershipToken != null
                && storedGeneration != null
                && storedResourceWorldId.equals(descriptor.resourceWorldId())
                && storedOwnershipToken.equals(descriptor.ownershipToken().toString())
                && storedGeneration.longValue() == descriptor.activeGeneration();
    }
}
