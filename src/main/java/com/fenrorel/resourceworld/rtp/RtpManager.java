/*
 * Runs each player's random-teleport request through admission checks, an optional warmup, a
 * search for a safe spot, an asynchronous teleport and, on success, a cooldown commit. Each
 * accepted request holds a PlayerOperationGate lease and stays in the requests map until
 * finishRequest removes it and releases the lease. Every delayed callback first checks isCurrent,
 * so results for a cancelled or replaced request are ignored. A generation captured at admission
 * must still match the active one, with the world open, at each stage.
 */
package com.fenrorel.resourceworld.rtp;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldManager;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldState;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldUnavailableException;
import com.fenrorel.resourceworld.message.MessageService;
import com.fenrorel.resourceworld.player.PlayerOperationGate;
import com.fenrorel.resourceworld.player.WarmupMovement;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class RtpManager {
    private final JavaPlugin plugin;
    private final ResourceWorldSettings settings;
    private final ResourceWorldManager worldManager;
    private final MessageService messageService;
    private final RtpCooldownStore cooldownStore;
    private final PlayerOperationGate operationGate;
    private final RtpSearch search = new RtpSearch();
    private final RtpSafetyValidator safetyValidator = new RtpSafetyValidator();
    /**
     * Keyed by player UUID, one request per player; comparing against the stored Request object is
     * how stale callbacks are recognised.
     */
    private final Map<UUID, Request> requests = new HashMap<>();
    /**
     * Only shutdown clears this; once false, new requests get UNAVAILABLE and isCurrent rejects
     * every in-flight callback.
     */
    private boolean acceptingRequests = true;

    public RtpManager(
            JavaPlugin plugin,
            ResourceWorldSettings settings,
            ResourceWorldManager worldManager,
            MessageService messageService,
            RtpCooldownStore cooldownStore,
            PlayerOperationGate operationGate
    ) {
        this.plugin = plugin;
        this.settings = settings;
        this.worldManager = worldManager;
        this.messageService = messageService;
        this.cooldownStore = cooldownStore;
        this.operationGate = operationGate;
        // Lets the gate end an RTP request when the player's lease is cancelled elsewhere;
        // cancelPending ignores leases that do not match the stored request.
        operationGate.registerCancellationHandler(
                PlayerOperationGate.Operation.RTP,
                this::cancelPending
        );
    }

    public void request(Player player) {
        sendAdmissionResult(player, tryRequest(player));
    }

    public Admission tryRequest(Player player) {
        Objects.requireNonNull(player, "player");
        // Checks run in a fixed order: shutdown, disabled, already pending, cooldown, world entry,
        // then lease. The first failing check decides the result, so a player with a pending
        // request hears PENDING even while on cooldown.
        if (!acceptingRequests) {
            return Admission.unavailable(worldManager.state());
        }
        if (!settings.rtp().enabled()) {
            return Admission.disabled();
        }
        if (requests.containsKey(player.getUniqueId())) {
            return Admission.pending();
        }

        final long remaining;
        try {
            // Reading can also write, because an elapsed entry is removed and saved, so
            // persistence errors surface here and give FAILED.
            remaining = cooldownStore.remainingSeconds(player.getUniqueId(), Instant.now());
        } catch (RuntimeException exception) {
            plugin.getLogger().warning(
                    "RTP cooldown state could not be read safely: " + exception.getMessage()
            );
            return Admission.failed();
        }
        if (remaining > 0) {
            return Admission.cooldown(remaining);
        }

        final long generation;
        try {
            // This generation is compared with the active one later, so a world replaced during
            // warmup or search ends the request.
            generation = worldManager.entryTicket().generation();
        } catch (ResourceWorldUnavailableException exception) {
            return Admission.unavailable(exception.state());
        } catch (RuntimeException exception) {
            plugin.getLogger().warning(
                    "RTP request validation failed: " + exception.getMessage()
            );
            return Admission.failed();
        }

        final PlayerOperationGate.Lease lease = operationGate.tryAcquire(
                player.getUniqueId(),
                PlayerOperationGate.Operation.RTP
        ).orElse(null);
        // Another operation already holds this player's gate, so the request is reported as
        // pending.
        if (lease == null) {
            return Admission.pending();
        }

        // The clone keeps a separate snapshot of the start position for the movement check in
        // cancelForMovement.
        final Request request = new Request(generation, lease, player.getLocation().clone());
        // Stored before the search or warmup starts so that isCurrent recognises it; with no
        // warmup, beginSearch runs inside this call.
        requests.put(player.getUniqueId(), request);
        if (settings.rtp().warmupSeconds() <= 0) {
            beginSearch(player, request);
            return Admission.accepted();
        }

        messageService.sendKey(
                player,
                "rtp-warmup",
                Map.of("seconds", Integer.toString(settings.rtp().warmupSeconds()))
        );
        request.stage = Stage.WARMUP;
        // Warmup seconds become server ticks at 20 per second; 5 seconds schedules the search 100
        // ticks later.
        request.warmupTask = plugin.getServer().getScheduler().runTaskLater(
                plugin,
                () -> beginSearch(player, request),
                settings.rtp().warmupSeconds() * 20L
        );
        return Admission.accepted();
    }

    public void cancelForMovement(Player player) {
        if (!settings.rtp().cancelOnMove()) {
            return;
        }
        final Request request = requests.get(player.getUniqueId());
        // Only a request still in warmup can be cancelled by movement, and only once the player
        // moves beyond WarmupMovement's tolerance.
        if (request != null && request.stage == Stage.WARMUP) {
            if (!WarmupMovement.movedBeyondTolerance(
                    request.warmupOrigin,
                    player.getLocation()
            )) {
                return;
            }
            cancelWarmup(player, "rtp-cancelled-move");
        }
    }

    public void cancelForDamage(Player player) {
        if (!settings.rtp().cancelOnDamage()) {
            return;
        }
        // cancelWarmup itself ignores players with no request or a request past warmup.
        cancelWarmup(player, "rtp-cancelled-damage");
    }

    public void cancelForDeparture(Player player) {
        // Cancelling through the gate calls back into cancelPending. If the gate reports nothing
        // active, the local request is finished directly, which also cancels an in-flight teleport
        // future.
        if (!operationGate.cancelActive(player.getUniqueId())) {
            final Request request = requests.get(player.getUniqueId());
            if (request != null) {
                finishRequest(player.getUniqueId(), request, true);
            }
        }
    }

    public void cancelPendingForReset() {
        // Iterates over a copy because finishRequest removes entries from requests.
        new HashMap<>(requests).forEach((playerId, request) ->
                finishRequest(playerId, request, true));
    }

    public void shutdown() {
        // Set first so callbacks already queued see isCurrent as false and do nothing.
        acceptingRequests = false;
        cancelPendingForReset();
    }

    private void sendAdmissionResult(Player player, Admission admission) {
        switch (admission.result()) {
            case DISABLED -> messageService.sendKey(player, "rtp-disabled");
            case PENDING -> messageService.sendKey(player, "rtp-pending");
            case COOLDOWN -> messageService.sendKey(
                    player,
                    "rtp-cooldown",
                    Map.of("seconds", Long.toString(admission.remainingSeconds()))
            );
            case UNAVAILABLE -> messageService.sendAvailability(
                    player,
                    admission.state().orElseGet(worldManager::state)
            );
            case FAILED -> messageService.sendKey(player, "rtp-failed");
            // Accepted requests send nothing here; the warmup or searching message follows
            // instead.
            case ACCEPTED -> {
            }
        }
    }

    private void cancelWarmup(Player player, String messageKey) {
        final Request request = requests.get(player.getUniqueId());
        if (request == null || request.stage != Stage.WARMUP) {
            return;
        }

        finishRequest(player.getUniqueId(), request, true);
        messageService.sendKey(player, messageKey);
    }

    private void cancelPending(PlayerOperationGate.Lease lease) {
        final Request request = requests.get(lease.playerId());
        // Compares leases so a cancellation aimed at an older lease cannot end a newer request
        // from the same player.
        if (request == null || !request.lease.equals(lease)) {
            return;
        }
        finishRequest(lease.playerId(), request, true);
    }

    private void beginSearch(Player player, Request request) {
        // Cleared first because the task has already fired, so Request.cancel has nothing left to
        // cancel.
        request.warmupTask = null;
        if (!isCurrent(player, request)) {
            return;
        }
        // If the player logged out, or the world closed or changed generation during warmup, the
        // request ends and an online player gets an availability message.
        if (!player.isOnline() || !sameGenerationOpen(request)) {
            finishUnavailable(player, request);
            return;
        }

        request.stage = Stage.SEARCHING;
        messageService.sendKey(player, "rtp-searching");
        // The continuation check runs before each attempt and after each chunk load, so the search
        // stops once the request is no longer current, the player is offline or the world changed.
        search.find(worldManager.world(), settings,
                () -> isCurrent(player, request)
                        && player.isOnline()
                        && sameGenerationOpen(request),
                result -> {
            if (!isCurrent(player, request)) {
                return;
            }
            if (result.isEmpty()) {
                // No teleport was started, so there is nothing to cancel.
                finishRequest(player.getUniqueId(), request, false);
                messageService.sendKey(player, "rtp-failed");
                return;
            }
            beginTeleport(player, request, result.get());
        });
    }

    private void beginTeleport(Player player, Request request, Location destination) {
        // Generation and safety are checked again just before teleporting, because the world may
        // have changed since the spot was found.
        if (!isCurrent(player, request)
                || !sameGenerationOpen(request)
                || !safetyValidator.isSafeDestination(
                        destination,
                        settings.rtp().allowWater(),
                        settings.safety()
                )) {
            finishRequest(player.getUniqueId(), request, false);
            messageService.sendKey(player, "rtp-failed");
            return;
        }

        // Set before teleportAsync, so movement and damage cancellations, which only act in
        // WARMUP, no longer apply.
        request.stage = Stage.TELEPORTING;
        final CompletableFuture<Boolean> future;
        try {
            future = player.teleportAsync(
                    destination,
                    PlayerTeleportEvent.TeleportCause.COMMAND
            );
        } catch (RuntimeException exception) {
            finishRequest(player.getUniqueId(), request, false);
            plugin.getLogger().warning(
                    "RTP teleport could not start: " + exception.getMessage()
            );
            messageService.sendKey(player, "rtp-failed");
            return;
        }
        request.teleportFuture = future;
        // The result is handed to a scheduler task so completeTeleport runs on the server's main
        // thread; nothing is scheduled once the plugin is disabled.
        future.whenComplete((success, failure) -> {
            if (!plugin.isEnabled()) {
                return;
            }
            try {
                plugin.getServer().getScheduler().runTask(
                        plugin,
                        () -> completeTeleport(player, request, success, failure)
                );
            } catch (RuntimeException ignored) {
                // The scheduler may reject the task while the plugin is shutting down.
            }
        });
    }

    private void completeTeleport(
            Player player,
            Request request,
            Boolean success,
            Throwable failure
    ) {
        // A request cancelled or replaced while the teleport was in flight is ignored here,
        // cooldown included.
        if (!isCurrent(player, request)) {
            return;
        }
        // Finished without cancelling the future because it has already completed.
        finishRequest(player.getUniqueId(), request, false);
        // An exception, or a success value that is null or false, counts as failure and sets no
        // cooldown.
        if (failure != null || !Boolean.TRUE.equals(success)) {
            if (player.isOnline()) {
                messageService.sendKey(player, "rtp-failed");
            }
            return;
        }

        // The cooldown is committed only after a successful teleport. If saving fails, the
        // teleport stands and the entry stays in memory without being persisted.
        try {
            cooldownStore.commit(
                    player.getUniqueId(),
                    Instant.now(),
                    settings.rtp().cooldownSeconds()
            );
        } catch (RuntimeException exception) {
            plugin.getLogger().warning(
                    "RTP succeeded but cooldown persistence failed: " + exception.getMessage()
            );
        }
        if (player.isOnline()) {
            messageService.sendKey(player, "rtp-success");
        }
    }

    private void finishUnavailable(Player player, Request request) {
        finishRequest(player.getUniqueId(), request, true);
        if (player.isOnline()) {
            messageService.sendAvailability(player, worldManager.state());
        }
    }

    private void finishRequest(UUID playerId, Request request, boolean cancelTeleport) {
        // The two-argument remove only succeeds for this exact request. This makes repeat calls
        // harmless, keeps a stale request from removing a newer one and releases each lease at
        // most once.
        if (!requests.remove(playerId, request)) {
            return;
        }
        request.cancel(cancelTeleport);
        operationGate.release(request.lease);
    }

    private boolean sameGenerationOpen(Request request) {
        // Requires both an open world and an unchanged active generation; either change ends the
        // request at the next check.
        return worldManager.isOpen()
                && worldManager.pluginState().activeGeneration() == request.generation;
    }

    private boolean isCurrent(Player player, Request request) {
        // Compares by identity, so a newer request for the same player makes older callbacks
        // stale.
        return acceptingRequests && requests.get(player.getUniqueId()) == request;
    }

    private enum Stage {
        WARMUP,
        SEARCHING,
        TELEPORTING
    }

    public enum AdmissionResult {
        ACCEPTED,
        DISABLED,
        PENDING,
        COOLDOWN,
        UNAVAILABLE,
        FAILED
    }

    /**
     * The constructor ties fields to the result. Only UNAVAILABLE carries a world state, and only
     * COOLDOWN carries remaining seconds, which must be positive. Every other result has
     * Optional.empty() and zero.
     */
    public record Admission(
            AdmissionResult result,
            Optional<ResourceWorldState> state,
            long remainingSeconds
    ) {
        public Admission {
            result = Objects.requireNonNull(result, "result");
            state = Objects.requireNonNull(state, "state");
            if (remainingSeconds < 0) {
                throw new IllegalArgumentException("remainingSeconds must not be negative.");
            }
            if (result == AdmissionResult.UNAVAILABLE && state.isEmpty()) {
                throw new IllegalArgumentException(
                        "UNAVAILABLE RTP admission requires a world state."
                );
            }
            if (result != AdmissionResult.UNAVAILABLE && state.isPresent()) {
                throw new IllegalArgumentException(
                        "Only UNAVAILABLE RTP admission may carry a world state."
                );
            }
            if (result == AdmissionResult.COOLDOWN && remainingSeconds <= 0) {
                throw new IllegalArgumentException(
                        "COOLDOWN RTP admission requires positive remaining seconds."
                );
            }
            if (result != AdmissionResult.COOLDOWN && remainingSeconds != 0) {
                throw new IllegalArgumentException(
                        "Only COOLDOWN RTP admission may carry remaining seconds."
                );
            }
        }

        public static Admission accepted() {
            return new Admission(AdmissionResult.ACCEPTED, Optional.empty(), 0);
        }

        public static Admission disabled() {
            return new Admission(AdmissionResult.DISABLED, Optional.empty(), 0);
        }

        public static Admission pending() {
            return new Admission(AdmissionResult.PENDING, Optional.empty(), 0);
        }

        public static Admission cooldown(long remainingSeconds) {
            return new Admission(
                    AdmissionResult.COOLDOWN,
                    Optional.empty(),
                    remainingSeconds
            );
        }

        public static Admission unavailable(ResourceWorldState state) {
            return new Admission(
                    AdmissionResult.UNAVAILABLE,
                    Optional.of(Objects.requireNonNull(state, "state")),
                    0
            );
        }

        public static Admission failed() {
            return new Admission(AdmissionResult.FAILED, Optional.empty(), 0);
        }
    }

    private static final class Request {
        private final long generation;
        private final PlayerOperationGate.Lease lease;
        private final Location warmupOrigin;
        /**
         * Starts as WARMUP; a request with no warmup moves to SEARCHING in beginSearch.
         */
        private Stage stage = Stage.WARMUP;
        private BukkitTask warmupTask;
        private CompletableFuture<Boolean> teleportFuture;

        private Request(
                long generation,
                PlayerOperationGate.Lease lease,
                Location warmupOrigin
        ) {
            this.generation = generation;
            this.lease = lease;
            this.warmupOrigin = warmupOrigin;
        }

        /**
         * Called after the request leaves the map. A pending warmup task is always cancelled; the
         * teleport future is cancelled only when cancelTeleport is true, and cancel(false) does
         * not interrupt.
         */
        private void cancel(boolean cancelTeleport) {
            if (warmupTask != null) {
                warmupTask.cancel();
                warmupTask = null;
            }
            if (teleportFuture != null) {
                if (cancelTeleport) {
                    teleportFuture.cancel(false);
                }
                teleportFuture = null;
            }
        }
    }
}
