/*
 * Starts teleports of players into the resource world and tracks each one until it finishes.
 * tryEnter checks the shutdown flag, any existing pending teleport, the world's entry ticket and a
 * per-player lease from PlayerOperationGate; it then starts an async teleport and records it in
 * pendingTeleports. The completion callback removes the record, releases the lease and schedules a
 * result message on the main thread. A pending teleport can be cancelled through the gate's ENTRY
 * handler, on reset or on shutdown; whichever side removes the record first is the one that
 * releases the lease.
 */
package com.fenrorel.resourceworld.player;

import com.fenrorel.resourceworld.lifecycle.ResourceWorldManager;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldState;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldUnavailableException;
import com.fenrorel.resourceworld.message.MessageService;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class EntryService {

    private final JavaPlugin plugin;
    private final ResourceWorldManager worldManager;
    private final MessageService messageService;
    private final PlayerOperationGate operationGate;
    /**
     * Maps each player id to the one teleport started for them. It is a concurrent map because
     * future callbacks and cancellation both remove entries.
     */
    private final Map<UUID, PendingTeleport> pendingTeleports = new ConcurrentHashMap<>();
    /**
     * Cleared only by shutdown; it is volatile so that completion callbacks see the change.
     */
    private volatile boolean acceptingRequests = true;

    public EntryService(
            final JavaPlugin plugin,
            final ResourceWorldManager worldManager,
            final MessageService messageService,
            final PlayerOperationGate operationGate
    ) {
        this.plugin = plugin;
        this.worldManager = worldManager;
        this.messageService = messageService;
        this.operationGate = operationGate;
        // Lets the gate cancel this service's pending teleport whenever it cancels a player's
        // ENTRY operation, for example through cancelForDeparture.
        operationGate.registerCancellationHandler(
            PlayerOperationGate.Operation.ENTRY,
            this::cancelPending);
    }

    public void enter(final Player player) {
        sendAdmissionResult(player, tryEnter(player));
    }

    public Admission tryEnter(final Player player) {
        Objects.requireNonNull(player, "player");
        if (!acceptingRequests) {
            return Admission.unavailable(worldManager.state());
        }
        // A fast early answer; the gate lease further down is what actually limits each player to
        // one operation at a time.
        if (pendingTeleports.containsKey(player.getUniqueId())) {
            return Admission.pending();
        }

        final ResourceWorldManager.EntryTicket ticket;
        try {
            ticket = worldManager.entryTicket();
        } catch (ResourceWorldUnavailableException exception) {
            // An unavailable world becomes UNAVAILABLE with its state; any other runtime error is
            // logged and reported as FAILED.
            return Admission.unavailable(exception.state());
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Resource World entry validation failed: " + exception.getMessage());
            return Admission.failed();
        }

        final PlayerOperationGate.Lease lease = operationGate.tryAcquire(
            player.getUniqueId(),
            PlayerOperationGate.Operation.ENTRY).orElse(null);
        // No lease means another operation already holds this player, so the result is reported as
        // PENDING.
        if (lease == null) {
            return Admission.pending();
        }
        final CompletableFuture<Boolean> future;
        try {
            future = player.teleportAsync(ticket.destination(), PlayerTeleportEvent.TeleportCause.COMMAND);
        } catch (RuntimeException exception) {
            // The lease is released when the teleport cannot start; otherwise the player would
            // stay locked out of further operations.
            operationGate.release(lease);
            plugin.getLogger().warning("Resource World entry teleport could not start: " + exception.getMessage());
            return Admission.failed();
        }
        final PendingTeleport pending = new PendingTeleport(future, lease);
        // The entry is stored before whenComplete is attached, so even a future that is already
        // done finds and removes this entry in its callback.
        pendingTeleports.put(player.getUniqueId(), pending);
        future.whenComplete((success, failure) -> {
            // The two-argument remove succeeds only if this exact record is still mapped. After
            // cancelPending has taken it, removed is false and the lease is not released a second
            // time.
            final boolean removed = pendingTeleports.remove(player.getUniqueId(), pending);
            if (removed) {
                operationGate.release(lease);
            }
            // Nothing is sent after a cancellation, a plugin disable or a shutdown.
            if (!removed || !plugin.isEnabled() || !acceptingRequests) {
                return;
            }
            try {
                // The message is built on the main thread through runTask, because the callback
                // may run elsewhere.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    if (failure != null) {
                        messageService.sendKey(player, "teleport-failed");
                    } else if (Boolean.TRUE.equals(success)) {
                        messageService.sendKey(player, "enter-success");
                    } else if (!worldManager.isOpen()) {
                        messageService.sendAvailability(player, worldManager.state());
                    } else {
                        messageService.sendKey(player, "teleport-failed");
                    }
                });
            } catch (RuntimeException ignored) {
                // Scheduling fails once the plugin is disabled; the message is dropped.
            }
        });
        return Admission.accepted();
    }

    public void cancelForDeparture(final Player player) {
        operationGate.cancelActive(player.getUniqueId());
    }

    public void cancelPendingForReset() {
        // cancelPending removes entries while this loop runs; ConcurrentHashMap's weakly
        // consistent views allow that without an exception.
        pendingTeleports.values().forEach(pending -> cancelPending(pending.lease()));
    }

    public void shutdown() {
        // The flag is cleared first so that no new teleport can start while the pending ones are
        // being cancelled.
        acceptingRequests = false;
        cancelPendingForReset();
    }

    private void sendAdmissionResult(final Player player, final Admission admission) {
        switch (admission.result()) {
            case PENDING -> messageService.sendKey(player, "teleport-pending");
            case UNAVAILABLE -> messageService.sendAvailability(
                player,
                admission.state().orElseGet(worldManager::state));
            case FAILED -> messageService.sendKey(player, "teleport-failed");
            case ACCEPTED -> {
            }
        }
    }

    private void cancelPending(final PlayerOperationGate.Lease lease) {
        final PendingTeleport pending = pendingTeleports.get(lease.playerId());
        // A lease that differs from the recorded one belongs to another operation and is ignored.
        if (pending == null || !pending.lease().equals(lease)) {
            return;
        }
        if (pendingTeleports.remove(lease.playerId(), pending)) {
            // cancel(false) completes the future with a CancellationException. Its whenComplete
            // callback then fails to remove the entry and sends nothing, so the lease is released
            // only here.
            pending.future().cancel(false);
            operationGate.release(lease);
        }
    }

    private record PendingTeleport(CompletableFuture<Boolean> future, PlayerOperationGate.Lease lease) {
    }

    public enum AdmissionResult {
        ACCEPTED,
        PENDING,
        UNAVAILABLE,
        FAILED
    }

    public record Admission(
            AdmissionResult result,
            Optional<ResourceWorldState> state
    ) {
        /**
         * Keeps the rule that UNAVAILABLE always carries a world state and no other result ever
         * carries one.
         */
        public Admission {
            result = Objects.requireNonNull(result, "result");
            state = Objects.requireNonNull(state, "state");
            if (result == AdmissionResult.UNAVAILABLE && state.isEmpty()) {
                throw new IllegalArgumentException("UNAVAILABLE entry admission requires a world state.");
            }
            if (result != AdmissionResult.UNAVAILABLE && state.isPresent()) {
                throw new IllegalArgumentException("Only UNAVAILABLE entry admission may carry a world state.");
            }
        }

        public static Admission accepted() {
            return new Admission(AdmissionResult.ACCEPTED, Optional.empty());
        }

        public static Admission pending() {
            return new Admission(AdmissionResult.PENDING, Optional.empty());
        }

        public static Admission unavailable(final ResourceWorldState state) {
            return new Admission(AdmissionResult.UNAVAILABLE, Optional.of(Objects.requireNonNull(state, "state")));
        }

        public static Admission failed() {
            return new Admission(AdmissionResult.FAILED, Optional.empty());
        }
    }
}
