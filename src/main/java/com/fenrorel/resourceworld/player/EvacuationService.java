/*
 * Moves players out of the managed resource world. begin resolves one emergency fallback, takes a
 * snapshot of the world's players, picks a destination for each player and teleports them all. It
 * returns a batch whose completion future lists the ids of players whose teleport failed. evacuate
 * does the same for a single player and treats a player outside the managed world as already done.
 * Locations are copied at each hand-off between resolvers, teleports and records, because Location
 * is mutable.
 */
package com.fenrorel.resourceworld.player;

import com.fenrorel.resourceworld.lifecycle.ResourceWorldManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class EvacuationService {

    private final ResourceWorldManager worldManager;

    private final FallbackDestinationResolver fallbackResolver;

    private final PlayerEvacuationDestinationResolver playerDestinationResolver;

    public EvacuationService(
            final ResourceWorldManager worldManager,
            final FallbackDestinationResolver fallbackResolver
    ) {
        this(
            worldManager,
            fallbackResolver,
            (player, emergencyFallback) -> emergencyFallback.clone());
    }

    public EvacuationService(
            final ResourceWorldManager worldManager,
            final FallbackDestinationResolver fallbackResolver,
            final PlayerEvacuationDestinationResolver playerDestinationResolver
    ) {
        this.worldManager = Objects.requireNonNull(worldManager, "worldManager");
        this.fallbackResolver = Objects.requireNonNull(fallbackResolver, "fallbackResolver");
        this.playerDestinationResolver = Objects.requireNonNull(
            playerDestinationResolver,
            "playerDestinationResolver");
    }

    public Location resolveFallback() {
        // Each call asks the resolver again and returns a copy that the caller may change.
        return fallbackResolver.resolve().clone();
    }

    public EvacuationBatch begin() {
        final Location emergencyFallback = resolveFallback();
        // The snapshot taken here fixes the batch, so players who join or leave during the
        // teleports do not change it.
        final List<Player> players = List.copyOf(worldManager.world().getPlayers());
        // An empty world yields a batch that is already complete, with 0 attempted players and no
        // failures.
        if (players.isEmpty()) {
            return new EvacuationBatch(
                emergencyFallback,
                0,
                CompletableFuture.completedFuture(new EvacuationResult(0, List.of())));
        }

        final List<CompletableFuture<PlayerEvacuationOutcome>> outcomes = new ArrayList<>(players.size());
        for (final Player player : players) {
            final Location destination = resolvePlayerDestination(player, emergencyFallback);
            outcomes.add(evacuateTo(player, destination)
                .thenApply(success -> new PlayerEvacuationOutcome(player.getUniqueId(), success)));
        }
        final CompletableFuture<Void> all = CompletableFuture.allOf(
            outcomes.toArray(CompletableFuture[]::new));
        // This runs only after every outcome is done. Because evacuateTo turns errors into false,
        // each outcome completes normally and join returns at once. For example, three players
        // with the second teleport rejected gives EvacuationResult(3, [second player's id]).
        final CompletableFuture<EvacuationResult> completion = all.thenApply(ignored -> {
            final List<UUID> failed = outcomes.stream()
                .map(CompletableFuture::join)
                .filter(outcome -> !outcome.successful())
                .map(PlayerEvacuationOutcome::playerId)
                .toList();
            return new EvacuationResult(players.size(), failed);
        });
        return new EvacuationBatch(emergencyFallback, players.size(), completion);
    }

    public CompletableFuture<Boolean> evacuate(final Player player) {
        Objects.requireNonNull(player, "player");
        // A player outside the managed world needs no move and counts as a success.
        if (!worldManager.isManagedWorld(player.getWorld())) {
            return CompletableFuture.completedFuture(true);
        }
        final Location emergencyFallback = resolveFallback();
        return evacuateTo(player, resolvePlayerDestination(player, emergencyFallback));
    }

    public boolean isManagedWorldEmpty() {
        // Reads the live player list; unlike begin, it takes no snapshot.
        return worldManager.world().getPlayers().isEmpty();
    }

    private Location resolvePlayerDestination(final Player player, final Location emergencyFallback) {
        try {
            final Location resolved = playerDestinationResolver.resolve(player, emergencyFallback.clone());
            // A null result, a location with no world, or one inside the world being evacuated is
            // replaced by the emergency fallback.
            if (resolved == null
                    || resolved.getWorld() == null
                    || worldManager.isManagedWorld(resolved.getWorld())) {
                return emergencyFallback.clone();
            }
            return resolved.clone();
        } catch (RuntimeException exception) {
            return emergencyFallback.clone();
        }
    }

    private static CompletableFuture<Boolean> evacuateTo(
            final Player player,
            final Location fallback
    ) {
        try {
            // handle maps both a thrown error and a false result to false, so the returned future
            // always completes normally.
            return player.teleportAsync(fallback.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN)
                .handle((success, failure) -> failure == null && Boolean.TRUE.equals(success));
        } catch (RuntimeException exception) {
            return CompletableFuture.completedFuture(false);
        }
    }

    public record EvacuationBatch(
            Location fallbackDestination,
            int attemptedPlayers,
            CompletableFuture<EvacuationResult> completion
    ) {
        public EvacuationBatch {
            // Copied on the way in and again in the accessor, so the stored Location cannot be
            // changed from outside.
            fallbackDestination = Objects.requireNonNull(fallbackDestination, "fallbackDestination").clone();
            if (attemptedPlayers < 0) {
                throw new IllegalArgumentException("attemptedPlayers must not be negative.");
            }
            completion = Objects.requireNonNull(completion, "completion");
        }

        public Location fallbackDestination() {
            return fallbackDestination.clone();
        }
    }

    public record EvacuationResult(
            int attemptedPlayers,
            List<UUID> failedPlayerIds
    ) {
        public EvacuationResult {
            if (attemptedPlayers < 0) {
                throw new IllegalArgumentException("attemptedPlayers must not be negative.");
            }
            // A copy, so later changes to the caller's list do not affect the result.
            failedPlayerIds = List.copyOf(Objects.requireNonNull(failedPlayerIds, "failedPlayerIds"));
        }

        public boolean successful() {
            // True when no player failed, which includes the case of zero attempted players.
            return failedPlayerIds.isEmpty();
        }
    }

    private record PlayerEvacuationOutcome(UUID playerId, boolean successful) {
        private PlayerEvacuationOutcome {
            Objects.requireNonNull(playerId, "playerId");
        }
    }
}
