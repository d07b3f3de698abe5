package com.fenrorel.resourceworld.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Resolves an evacuation destination for a player.
 */
@FunctionalInterface
public interface PlayerEvacuationDestinationResolver {

    /**
     * Chooses where to move the player, given a copy of the shared emergency fallback.
     */
    Location resolve(Player player, Location emergencyFallback);
}
