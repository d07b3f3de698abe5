package com.fenrorel.resourceworld.listener;

import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldManager;
import com.fenrorel.resourceworld.message.MessageService;
import com.fenrorel.resourceworld.player.EvacuationService;
import com.fenrorel.resourceworld.player.PlayerGenerationTracker;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Redirects any player who joins, switches, or attempts to spawn into the
 * managed Resource World while it is unavailable.
 *
 * <p>Join and world-change events are observed after the player has already
 * been placed in the target world, so the listener schedules a task for the
 * next tick that evacuates the player instead of trying to cancel the event.
 */
public final class LockedWorldJoinListener implements Listener {
    private final JavaPlugin plugin;
    private final ResourceWorldManager worldManager;
    private final EvacuationService evacuationService;
    private final MessageService messageService;
    private final PlayerGenerationTracker generationTracker;

    public LockedWorldJoinListener(
            JavaPlugin plugin,
            ResourceWorldManager worldManager,
            EvacuationService evacuationService,
            MessageService messageService) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.worldManager = Objects.requireNonNull(worldManager, "worldManager");
        this.evacuationService = Objects.requireNonNull(evacuationService, "evacuationService");
        this.messageService = Objects.requireNonNull(messageService, "messageService");
        // Each listener keeps its own tracker built from the same plugin and manager.
        this.generationTracker = new PlayerGenerationTracker(plugin, worldManager);
    }

    /**
     * MONITOR only observes the final placement. Any correction happens in a later task, never by
     * changing this event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!worldManager.isManagedWorld(player.getWorld())) {
            return;
        }

        // Run on the next tick, outside the still-active join event.
        plugin.getServer().getScheduler().runTask(plugin,
                () -> reconcileManagedPresence(player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        if (!worldManager.isManagedWorld(player.getWorld())) {
            return;
        }

        // An open world records the player's generation; otherwise the player
        // is evacuated on the next tick.
        if (!worldManager.isOpen()) {
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> reconcileManagedPresence(player));
            return;
        }
        try {
            // If recording fails, the player has no current generation recorded, so a later
            // reconcile treats them as stale and redirects them.
            generationTracker.markCurrent(player);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not record the active Resource World generation for player "
                            + player.getUniqueId()
                            + ". A later reconnect will be treated as untrusted.",
                    exception);
        }
    }

    /**
     * Spawn changes that another listener has already cancelled are skipped. This one cancels any
     * non-respawn spawn point inside the managed world.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerSetSpawn(PlayerSetSpawnEvent event) {
        if (event.getCause() == PlayerSetSpawnEvent.Cause.PLAYER_RESPAWN) {
            // PlayerRespawnEvent redirects respawns into the managed world.
            return;
        }

        Location requested = event.getLocation();
        // A spawn request without a location has nothing to check.
        if (requested == null || !worldManager.isManagedWorld(requested.getWorld())) {
            return;
        }

        event.setCancelled(true);
        messageService.sendKey(event.getPlayer(), "respawn-disabled");
    }

    /**
     * Runs at HIGHEST so it sees the destination other listeners chose before replacing it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Location requested = event.getRespawnLocation();
        if (!worldManager.isManagedWorld(requested.getWorld())) {
            return;
        }

        try {
            // If the fallback cannot be resolved, the requested location is left unchanged and
            // only the failure message is sent.
            event.setRespawnLocation(evacuationService.resolveFallback());
            messageService.sendKey(event.getPlayer(), "respawn-redirected");
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "A player attempted to respawn inside the managed Resource World, "
                            + "but the configured fallback could not be resolved safely. "
                            + "The respawn destination was not guessed.",
                    exception);
            messageService.sendKey(event.getPlayer(), "respawn-redirect-failed");
        }
    }

    /**
     * Removes players from unavailable or stale managed instances.
     *
     * <p>Runs as a scheduled task and re-checks that the plugin is enabled, the
     * player is online and still inside the managed world.
     */
    private void reconcileManagedPresence(Player player) {
        // The task runs a tick later, so the player may have left, disconnected, or the plugin may
        // be disabled by then.
        if (!plugin.isEnabled() || !player.isOnline()
                || !worldManager.isManagedWorld(player.getWorld())) {
            return;
        }

        boolean staleGeneration = !generationTracker.matchesCurrent(player);
        // Only a player in an open world whose recorded generation matches the current one may
        // stay.
        if (worldManager.isOpen() && !staleGeneration) {
            return;
        }
        if (worldManager.isOpen()) {
            messageService.sendKey(player, "stale-generation-redirected");
        } else {
            messageService.sendAvailability(player, worldManager.state());
        }

        // A failed evacuation is only logged; the player stays where they are.
        CompletableFuture<Boolean> future;
        try {
            future = evacuationService.evacuate(player);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not resolve a safe fallback for Resource World player "
                    + player.getUniqueId() + ": " + exception.getMessage());
            return;
        }
        // Both an exceptional completion and a non-true result count as failure; a null result
        // counts as failure too.
        future.whenComplete((success, failure) -> {
            if (failure != null || !Boolean.TRUE.equals(success)) {
                plugin.getLogger().warning("Resource World presence reconciliation failed for player "
                        + player.getUniqueId() + ". Destructive reset work must remain blocked "
                        + "while any player remains.");
            }
        });
    }
}
