/*
 * Cancels a teleport or portal trip into the managed world while the manager reports it not open,
 * and sends the player the availability message for the current state.
 */
package com.fenrorel.resourceworld.listener;

import com.fenrorel.resourceworld.lifecycle.ResourceWorldManager;
import com.fenrorel.resourceworld.message.MessageService;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Prevents a teleportation or portal request from entering an unavailable
 * managed world.
 */
public final class ManagedWorldAccessListener implements Listener {
    private final ResourceWorldManager worldManager;
    private final MessageService messageService;

    public ManagedWorldAccessListener(
            ResourceWorldManager worldManager,
            MessageService messageService) {
        this.worldManager = worldManager;
        this.messageService = messageService;
    }

    /**
     * HIGHEST lets this run after most other listeners, and ignoreCancelled skips requests already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        blockUnavailableDestination(event);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent event) {
        // PlayerPortalEvent is a PlayerTeleportEvent, so portal travel goes through the same
        // destination check.
        blockUnavailableDestination(event);
    }

    private void blockUnavailableDestination(PlayerTeleportEvent event) {
        Location destination = event.getTo();
        // A request with no destination passes untouched.
        if (destination == null) {
            return;
        }

        if (!worldManager.isManagedWorld(destination.getWorld()) || worldManager.isOpen()) {
            return;
        }

        event.setCancelled(true);
        // For a state without a mapped availability message, the request is still cancelled, but
        // silently.
        messageService.sendAvailability(event.getPlayer(), worldManager.state());
    }
}
