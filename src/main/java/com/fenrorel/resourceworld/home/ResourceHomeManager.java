/*
 * Handles setting and using a player's Resource Home. setHome checks and saves a location for the
 * active generation. teleportHome checks generation, world and safety again, takes a RESOURCE_HOME
 * lease from the operation gate, and teleports either at once or after a scheduled warm-up. Each
 * in-flight request is a PendingTeleport kept in pendingTeleports under the player ID; it moves
 * from WARMUP to TELEPORTING and is retired by finishPending, which removes it, cancels its task
 * or future and releases the lease. Home records sit in a map keyed by player and Resource World
 * ID, written through the repository before the map changes.
 */
package com.fenrorel.resourceworld.home;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldManager;
import com.fenrorel.resourceworld.message.MessageService;
import com.fenrorel.resourceworld.persistence.StatePersistenceException;
import com.fenrorel.resourceworld.player.PlayerOperationGate;
import com.fenrorel.resourceworld.player.WarmupMovement;
import com.fenrorel.resourceworld.spawn.ArrivalService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Owns Resource Home commands, warm-up cancellation, persistence, and guarded teleportation. */
public final class ResourceHomeManager {

    private final JavaPlugin plugin;
    private final ResourceWorldSettings settings;
    private final ResourceWorldManager worldManager;
    private final ResourceHomeRepository repository;
    private final MessageService messageService;
    private final PlayerOperationGate operationGate;
    /**
     * One home per player per Resource World ID; setHome and expireHome change it only after
     * repository.saveAll returns.
     */
    private final Map<HomeKey, ResourceHome> homes = new HashMap<>();
    /**
     * At most one request per player; finishPending removes by both key and value, so a late
     * callback for an old request cannot retire a newer one.
     */
    private final Map<UUID, PendingTeleport> pendingTeleports = new ConcurrentHashMap<>();
    /**
     * Set false only by shutdown; isCurrent also reads it, so warm-up tasks and teleport callbacks
     * that fire afterwards do nothing.
     */
    private boolean acceptingRequests = true;

    public ResourceHomeManager(
        JavaPlugin plugin,
        ResourceWorldSettings settings,
        ResourceWorldManager worldManager,
        ResourceHomeRepository repository,
        MessageService messageService,
        PlayerOperationGate operationGate
    ) {
        this.plugin = plugin;
        this.settings = settings;
        this.worldManager = worldManager;
        this.repository = repository;
        this.messageService = messageService;
        this.operationGate = operationGate;

        // Registers cancelPending so the gate can end a home request; cancelPending ignores any
        // lease that does not match the stored request.
        operationGate.registerCancellationHandler(
            PlayerOperationGate.Operation.RESOURCE_HOME,
            this::cancelPending
        );
        // Loading in the constructor means an unreadable file or duplicate records throw here,
        // before any command is served.
        loadExistingHomes();
    }

    /** Returns whether the player has a home from the active Resource World generation. */
    public boolean hasCurrentHome(UUID playerId) {
        // A home counts only if its generation equals the active one and its stored world name
        // equals the current world's key value; a stale home gives false here but is not expired.
        ResourceHome home = homes.get(key(playerId));
        return home != null
            && home.isCurrentGeneration(worldManager.pluginState().activeGeneration())
            && home.location().worldName().equals(worldManager.world().getKey().value());
    }

    public void setHome(Player player) {
        if (!acceptingRequests) {
            messageService.sendAvailability(player, worldManager.state());
            return;
        }
        if (!settings.home().enabled()) {
            messageService.sendKey(player, "home-disabled");
            return;
        }
        // The Resource World must be open and the player must be standing in it.
        if (!worldManager.isOpen() || !worldManager.isManagedWorld(player.getWorld())) {
            messageService.sendKey(player, "home-wrong-world");
            return;
        }

        // A copy, so the location that is checked is the same one that is stored.
        Location requested = player.getLocation().clone();
        if (!ArrivalService.isSafe(requested)) {
            messageService.sendKey(player, "home-unsafe");
            return;
        }
        // A generation below 1 is refused here because the ResourceHome constructor would throw
        // for it.
        long generation = worldManager.pluginState().activeGeneration();
        if (generation <= 0) {
            messageService.sendKey(player, "home-unavailable");
            return;
        }

        ResourceHome replacement = new ResourceHome(
            player.getUniqueId(),
            worldManager.descriptor().resourceWorldId(),
            generation,
            ArrivalService.store(requested)
        );
        // persistReplacement writes to disk before it updates the map, so when saving fails the
        // previous home stays both saved and in memory.
        try {
            persistReplacement(replacement);
            messageService.sendKey(player, "home-set");
        } catch (RuntimeException exception) {
            plugin.getLogger().warning(
                "Resource Home could not be saved: " + exception.getMessage()
            );
            messageService.sendKey(player, "home-save-failed");
        }
    }

    public void teleportHome(Player player) {
        if (!acceptingRequests) {
            messageService.sendAvailability(player, worldManager.state());
            return;
        }
        if (!settings.home().enabled()) {
            messageService.sendKey(player, "home-disabled");
            return;
        }
        // Refuses a second request while one is warming up or teleporting; if the gate later
        // refuses the lease, the same message is sent.
        if (pendingTeleports.containsKey(player.getUniqueId())) {
            messageService.sendKey(player, "home-pending");
            return;
        }
        if (!worldManager.isOpen()) {
            messageService.sendAvailability(player, worldManager.state());
            return;
        }

        HomeKey key = key(player.getUniqueId());
        ResourceHome home = homes.get(key);
        if (home == null) {
            messageService.sendKey(player, "home-not-set");
            return;
        }
        // A home from an older generation, or whose saved world name no longer matches the current
        // world, is deleted and reported as expired instead of being used.
        long activeGeneration = worldManager.pluginState().activeGeneration();
        if (!home.isCurrentGeneration(activeGeneration)
            || !home.location().worldName().equals(worldManager.world().getKey().value())) {
            expireHome(player, key);
            return;
        }

        Location destination = ArrivalService.restore(
            worldManager.world(),
            home.location()
        );
        if (!ArrivalService.isSafe(destination)) {
            messageService.sendKey(player, "home-unsafe");
            return;
        }
        // Repeats the open and generation test, against the home's own generation, just before the
        // lease is taken; a mismatch expires the home.
        if (!worldManager.isOpen()
            || worldManager.pluginState().activeGeneration() != home.generation()) {
            expireHome(player, key);
            return;
        }
        Optional<PlayerOperationGate.Lease> lease = operationGate.tryAcquire(
            player.getUniqueId(),
            PlayerOperationGate.Operation.RESOURCE_HOME
        );
        if (lease.isEmpty()) {
            messageService.sendKey(player, "home-pending");
            return;
        }
        // Holds the home's generation, a copy of the destination, and the player's current
        // position as the origin for movement checks; the lease stays held until finishPending
        // releases it.
        PendingTeleport pending = new PendingTeleport(
            home.generation(),
            destination.clone(),
            player.getLocation().clone(),
            lease.get()
        );
        // Stored before any teleport starts, so isCurrent recognises this request in beginTeleport
        // and in the completion callback.
        pendingTeleports.put(player.getUniqueId(), pending);

        // A warm-up of zero or fewer seconds teleports at once, within this call.
        if (settings.home().warmupSeconds() <= 0) {
            beginTeleport(player, pending);
            return;
        }

        messageService.sendKey(
            player,
            "home-warmup",
            Map.of("seconds", Integer.toString(settings.home().warmupSeconds()))
        );
        // Seconds become ticks at 20 per second, for example 5 s = 100 ticks. The long literal
        // keeps the product in long.
        pending.warmupTask = plugin.getServer().getScheduler().runTaskLater(
            plugin,
            () -> beginTeleport(player, pending),
            settings.home().warmupSeconds() * 20L
        );
    }

    /** Cancels warm-up when the player moves beyond tolerance and the option is enabled. */
    public void cancelForMovement(Player player) {
        if (!settings.home().cancelOnMove()) {
            return;
        }
        PendingTeleport pending = pendingTeleports.get(player.getUniqueId());
        // Only WARMUP requests can be cancelled; once TELEPORTING, the teleport is left to finish.
        if (pending == null || pending.stage != Stage.WARMUP) {
            return;
        }
        // Measures from the position captured when the request was made, not from the previous
        // move.
        if (!WarmupMovement.movedBeyondTolerance(pending.warmupOrigin, player.getLocation())) {
            return;
        }
        cancelWarmup(player, pending, "home-cancelled-move");
    }

    /** Cancels warm-up when the player takes damage and the option is enabled. */
    public void cancelForDamage(Player player) {
        if (!settings.home().cancelOnDamage()) {
            return;
        }
        PendingTeleport pending = pendingTeleports.get(player.getUniqueId());
        if (pending == null || pending.stage != Stage.WARMUP) {
            return;
        }
        cancelWarmup(player, pending, "home-cancelled-damage");
    }

    /** Cancels the player's active operation when the player departs. */
    public void cancelForDeparture(Player player) {
        // Works through the gate rather than this manager's map; a home request ends here only if
        // the gate calls back into cancelPending.
        operationGate.cancelActive(player.getUniqueId());
    }

    /** Cancels all in-flight Resource Home requests. */
    public void cancelPendingForReset() {
        // Iterates a copy because cancelPending removes entries from pendingTeleports during the
        // loop.
        new ArrayList<>(pendingTeleports.values()).forEach(pending -> cancelPending(pending.lease));
    }

    public void shutdown() {
        // Cleared before cancelling, so any warm-up or callback firing during or after shutdown
        // fails isCurrent.
        acceptingRequests = false;
        cancelPendingForReset();
    }

    private void beginTeleport(Player player, PendingTeleport pending) {
        // The task has already run or was never scheduled, so finishPending must not try to cancel
        // it.
        pending.warmupTask = null;
        // Returns silently if the request was cancelled, replaced, or the manager shut down during
        // the warm-up.
        if (!isCurrent(player, pending)) {
            return;
        }
        // Aborts if the player left or the world closed or changed generation during the warm-up;
        // the message goes only to a player who is still online.
        if (!player.isOnline() || !sameGenerationOpen(pending)) {
            finishPending(player.getUniqueId(), pending, true);
            if (player.isOnline()) {
                messageService.sendAvailability(player, worldManager.state());
            }
            return;
        }
        if (!ArrivalService.isSafe(pending.destination)) {
            finishPending(player.getUniqueId(), pending, true);
            messageService.sendKey(player, "home-unsafe");
            return;
        }

        // Set before the call, so movement and damage no longer cancel the request while the
        // teleport runs.
        pending.stage = Stage.TELEPORTING;
        final CompletableFuture<Boolean> future;
        try {
            future = player.teleportAsync(
                pending.destination,
                PlayerTeleportEvent.TeleportCause.COMMAND
            );
        } catch (RuntimeException exception) {
            finishPending(player.getUniqueId(), pending, true);
            plugin.getLogger().warning(
                "Resource Home teleport could not start: " + exception.getMessage()
            );
            messageService.sendKey(player, "home-teleport-failed");
            return;
        }
        pending.teleportFuture = future;
        // The future may complete off the main thread, so the result is handed back through
        // runTask; nothing is scheduled once the plugin is disabled.
        future.whenComplete((success, failure) -> {
            if (!plugin.isEnabled()) {
                return;
            }
            try {
                plugin.getServer().getScheduler().runTask(
                    plugin,
                    () -> completeTeleport(player, pending, success, failure)
                );
            } catch (RuntimeException ignored) {
                // The task could not be scheduled; the result is dropped.
            }
        });
    }

    private void completeTeleport(
        Player player,
        PendingTeleport pending,
        Boolean success,
        Throwable failure
    ) {
        // Drops results for requests that were cancelled or replaced, or that arrived after
        // shutdown.
        if (!isCurrent(player, pending)) {
            return;
        }
        // Passes false because the future has already completed; the entry is removed and the
        // lease released before any message.
        finishPending(player.getUniqueId(), pending, false);
        // An exception, a null result and false all count as failure.
        if (failure != null || !Boolean.TRUE.equals(success)) {
            if (player.isOnline()) {
                messageService.sendKey(player, "home-teleport-failed");
            }
            return;
        }
        if (player.isOnline()) {
            messageService.sendKey(player, "home-teleport-success");
        }
    }

    private void cancelWarmup(Player player, PendingTeleport pending, String messageKey) {
        // If another path has already finished the request, no second cancellation message is
        // sent.
        if (!finishPending(player.getUniqueId(), pending, true)) {
            return;
        }
        if (player.isOnline()) {
            messageService.sendKey(player, messageKey);
        }
    }

    private void cancelPending(PlayerOperationGate.Lease lease) {
        PendingTeleport pending = pendingTeleports.get(lease.playerId());
        // The lease must be the one stored with the request, so cancelling an older lease cannot
        // end a newer request.
        if (pending == null || !pending.lease.equals(lease)) {
            return;
        }
        finishPending(lease.playerId(), pending, true);
    }

    private boolean finishPending(
        UUID playerId,
        PendingTeleport pending,
        boolean cancelTeleport
    ) {
        // remove(key, value) succeeds only for this exact request, so the first caller cleans up
        // and later callers get false.
        if (!pendingTeleports.remove(playerId, pending)) {
            return false;
        }
        // Runs only after a successful removal, so each request's lease is released at most once.
        pending.cancel(cancelTeleport);
        operationGate.release(pending.lease);
        return true;
    }

    private boolean sameGenerationOpen(PendingTeleport pending) {
        return worldManager.isOpen()
            && worldManager.pluginState().activeGeneration() == pending.generation;
    }

    private boolean isCurrent(Player player, PendingTeleport pending) {
        // Identity check: the map must still hold this very PendingTeleport object.
        return acceptingRequests && pendingTeleports.get(player.getUniqueId()) == pending;
    }

    private void expireHome(Player player, HomeKey key) {
        try {
            // If the save fails, the expired home stays in memory and on disk, and the player is
            // told the save failed.
            persistRemoval(key);
            messageService.sendKey(player, "home-expired");
        } catch (RuntimeException exception) {
            plugin.getLogger().warning(
                "Expired Resource Home could not be removed: " + exception.getMessage()
            );
            messageService.sendKey(player, "home-save-failed");
        }
    }

    /**
     * Saves a modified copy and swaps it into homes only after saveAll returns, so a throwing save
     * leaves homes unchanged; synchronized keeps this and persistRemoval from running at the same
     * time.
     */
    private synchronized void persistReplacement(ResourceHome replacement) {
        Map<HomeKey, ResourceHome> candidate = new HashMap<>(homes);
        candidate.put(
            new HomeKey(replacement.playerId(), replacement.resourceWorldId()),
            replacement
        );
        // The whole collection is rewritten on every change, not just the changed entry.
        repository.saveAll(List.copyOf(candidate.values()));
        homes.clear();
        homes.putAll(candidate);
    }

    private synchronized void persistRemoval(HomeKey key) {
        // With nothing to remove, no write happens.
        if (!homes.containsKey(key)) {
            return;
        }
        Map<HomeKey, ResourceHome> candidate = new HashMap<>(homes);
        candidate.remove(key);
        repository.saveAll(List.copyOf(candidate.values()));
        homes.clear();
        homes.putAll(candidate);
    }

    private void loadExistingHomes() {
        // Two records with the same player and Resource World ID abort loading instead of one
        // silently winning; the exception leaves the constructor.
        for (ResourceHome home : repository.loadAll()) {
            HomeKey key = new HomeKey(home.playerId(), home.resourceWorldId());
            ResourceHome previous = homes.putIfAbsent(key, home);
            if (previous != null) {
                throw new StatePersistenceException(
                    "Duplicate Resource Home records exist for player "
                        + home.playerId()
                        + " and Resource World ID '"
                        + home.resourceWorldId()
                        + "'."
                );
            }
        }
    }

    /**
     * Lookups use the current binding's Resource World ID, so homes stored under another ID stay
     * saved but unused.
     */
    private HomeKey key(UUID playerId) {
        return new HomeKey(playerId, worldManager.descriptor().resourceWorldId());
    }

    private record HomeKey(UUID playerId, String resourceWorldId) {
    }

    /**
     * WARMUP allows cancellation on movement and damage; TELEPORTING means teleportAsync has been
     * called.
     */
    private enum Stage {
        WARMUP,
        TELEPORTING
    }

    /**
     * Per-request state; stage, warmupTask and teleportFuture change as the request advances, and
     * cancel tears down whichever of the task and future is still set.
     */
    private static final class PendingTeleport {
        private final long generation;
        private final Location destination;
        private final Location warmupOrigin;
        private final PlayerOperationGate.Lease lease;
        private Stage stage = Stage.WARMUP;
        private BukkitTask warmupTask;
        private CompletableFuture<Boolean> teleportFuture;

        private PendingTeleport(
            long generation,
            Location destination,
            Location warmupOrigin,
            PlayerOperationGate.Lease lease
        ) {
            this.generation = generation;
            this.destination = destination;
            this.warmupOrigin = warmupOrigin;
            this.lease = lease;
        }

        private void cancel(boolean cancelTeleport) {
            if (warmupTask != null) {
                warmupTask.cancel();
                warmupTask = null;
            }
            if (teleportFuture != null) {
                // With cancelTeleport false, as after a completed teleport, the future is only
                // forgotten, not cancelled.
                if (cancelTeleport) {
                    teleportFuture.cancel(false);
                }
                teleportFuture = null;
            }
        }
    }
}
