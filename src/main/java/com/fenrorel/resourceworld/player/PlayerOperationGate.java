/*
 * Allows each player at most one lease at a time, kept in a concurrent map keyed by player id.
 * tryAcquire succeeds only when the player has no lease, and release removes only the exact lease
 * passed in. cancelActive hands the current lease to the handler registered for its operation
 * type. Handlers are registered once per type and survive clear.
 */
package com.fenrorel.resourceworld.player;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Thread-safe gate allowing at most one active operation per player.
 */
public final class PlayerOperationGate {

    public enum Operation {
        ENTRY,
        RTP,
        RESOURCE_HOME
    }

    /**
     * The random token makes every acquisition distinct, so an old lease for the same player and
     * operation never equals a newer one and cannot release it.
     */
    public record Lease(UUID playerId, Operation operation, UUID token) {

        public Lease {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(operation, "operation");
            Objects.requireNonNull(token, "token");
        }
    }

    @FunctionalInterface
    public interface CancellationHandler {
        void cancel(Lease lease);
    }

    private final ConcurrentMap<UUID, Lease> active = new ConcurrentHashMap<>();
    private final ConcurrentMap<Operation, CancellationHandler> cancellationHandlers =
            new ConcurrentHashMap<>();

    public Optional<Lease> tryAcquire(UUID playerId, Operation operation) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(operation, "operation");
        Lease candidate = new Lease(playerId, operation, UUID.randomUUID());
        // putIfAbsent is atomic, so when two threads race for the same player exactly one gets the
        // lease.
        return active.putIfAbsent(playerId, candidate) == null ? Optional.of(candidate) : Optional.empty();
    }

    public boolean isBusy(UUID playerId) {
        return active.containsKey(Objects.requireNonNull(playerId, "playerId"));
    }

    public void release(Lease lease) {
        Objects.requireNonNull(lease, "lease");
        // The two-argument remove deletes the entry only while it still maps to this lease, so a
        // stale or repeated release is a no-op.
        active.remove(lease.playerId(), lease);
    }

    /**
     * Registers a cancellation strategy for one operation type. Only one handler may be registered
     * per operation type.
     */
    public void registerCancellationHandler(Operation operation, CancellationHandler handler) {
        Objects.requireNonNull(operation, "operation");
        Objects.requireNonNull(handler, "handler");
        CancellationHandler previous = cancellationHandlers.putIfAbsent(operation, handler);
        if (previous != null) {
            throw new IllegalStateException("Cancellation handler is already registered for " + operation + ".");
        }
    }

    /**
     * Returns false when the player has no lease or its operation type has no handler. The lease
     * is left in the map; releasing it is up to whatever the handler does.
     */
    public boolean cancelActive(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        Lease lease = active.get(playerId);
        if (lease == null) {
            return false;
        }
        CancellationHandler handler = cancellationHandlers.get(lease.operation());
        if (handler == null) {
            return false;
        }
        handler.cancel(lease);
        return true;
    }

    /**
     * Drops every lease but keeps the handlers; releasing a lease that was cleared afterwards does
     * nothing.
     */
    public void clear() {
        active.clear();
    }
}
