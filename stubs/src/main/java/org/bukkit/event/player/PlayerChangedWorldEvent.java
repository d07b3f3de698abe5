// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {
    /** The world left is not kept: nothing here asks for it. */
    public PlayerChangedWorldEvent(Player player, World from) {
        super(player);
    }
}
