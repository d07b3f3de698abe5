// Stand-in for the Paper server API (no registry serves it here).
package com.destroystokyo.paper.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class PlayerSetSpawnEvent extends PlayerEvent implements Cancellable {
    /**
     * Only two causes here; Paper's enum has more, such as RESPAWN_ANCHOR.
     */
    public enum Cause {
        BED,
        PLAYER_RESPAWN
    }

    private final Cause cause;
    private final Location location;
    private boolean cancelled;

    public PlayerSetSpawnEvent(Player player, Cause cause, Location location) {
        super(player);
        this.cause = cause;
        this.location = location;
    }

    public Cause getCause() {
        return cause;
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
