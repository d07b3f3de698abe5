package com.fenrorel.resourceworld.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Resolves an evacuation destination for a player.
 */
@FunctionalInterface
public interface PlayerEvacuationDestinationResolver {

    /**
     * Chooses where to move the player, given the player's current location.
     */
    Location resolve(Player player, Location currentLocation);
}
