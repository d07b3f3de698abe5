/*
 * Keeps the loaded Paper World, the persisted PluginState and the in-memory ManagedWorldDescriptor
 * in step through opening, closing, arrival changes and a staged reset. Each mutating method is
 * synchronized, checks the current state, saves the new PluginState through StateRepository and
 * only then assigns the fields, so a save that throws leaves memory as it was. A reset runs
 * beginReset, then advanceReset once per stage up to COMMITTING_GENERATION, then
 * installValidatedReplacement, then completeResetAndOpen; markResetFailed can record failure in
 * between. Getters and checks such as isOpen read the volatile fields without taking the lock, and
 * players get in only through entryTicket.
 */
package com.fenrorel.resourceworld.lifecycle;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;
import com.fenrorel.resourceworld.persistence.PluginState;
import com.fenrorel.resourceworld.persistence.StateRepository;
import com.fenrorel.resourceworld.persistence.StoredLocation;
import com.fenrorel.resourceworld.spawn.ArrivalService;
import com.fenrorel.resourceworld.world.ManagedWorldDescriptor;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;

/**
 * Single owner of the managed world reference, public lifecycle, and reset transaction state.
 */
public final class ResourceWorldManager {
    private final Server server;
    private final StateRepository stateRepository;
    private final ResourceWorldSettings.SafetySettings safety;
    /**
     * Replaced only by installValidatedReplacement; volatile so lock-free readers such as
     * isManagedWorld see the swap.
     */
    private volatile World world;
    /**
     * Always the last PluginState handed to stateRepository.save by this class, assigned only
     * after that save returns.
     */
    private volatile PluginState pluginState;
    /**
     * Never saved by this class; each mutator resets its state to match the world state just
     * written to pluginState.
     */
    private volatile ManagedWorldDescriptor descriptor;

    public ResourceWorldManager(
            Server server,
            StateRepository stateRepository,
            PluginState pluginState,
            ManagedWorldDescriptor descriptor,
            World world
    ) {
        // Unrestricted safety settings become the rules every ArrivalService.isSafe call here
        // checks against.
        this(server, stateRepository, pluginState, descriptor, world, ResourceWorldSettings.SafetySettings.unrestricted());
    }

    public ResourceWorldManager(
            Server server,
            StateRepository stateRepository,
            PluginState pluginState,
            ManagedWorldDescriptor descriptor,
            World world,
            ResourceWorldSettings.SafetySettings safety
    ) {
        this.server = Objects.requireNonNull(server, "server");
        this.stateRepository = Objects.requireNonNull(stateRepository, "stateRepository");
        this.pluginState = Objects.requireNonNull(pluginState, "pluginState");
        this.descriptor = Objects.requireNonNull(descriptor, "descriptor");
        this.world = Objects.requireNonNull(world, "world");
        this.safety = Objects.requireNonNull(safety, "safety");
        // Runs after all fields are assigned because it reads them, so a manager can never be
        // built around a world that fails the identity checks.
        validateIdentity();
    }

    /**
     * Opens a closed (or already open) managed world whose stable ID, ownership token, generation, name,
     * environment, folder, and persisted arrival all match the currently loaded Paper world.
     *
     * @throws ResourceWorldUnavailableException if the current state cannot be opened
     * @throws IllegalStateException if the loaded world does not match immutable identity,
     *         or the persisted arrival is absent or unsafe
     */
    public synchronized void open() {
        PluginState current = pluginState;
        ResourceWorldState currentState = current.worldState();
        // Checked before the state because a reset at OPENING is persisted as CLOSED, which the
        // next check alone would accept.
        if (current.resetTransaction().isPresent()) {
            throw new ResourceWorldUnavailableException(
                    currentState,
                    "Resource World cannot open while a reset transaction is active."
            );
        }
        // WARNING, LOCKED, RESETTING and FAILED are rejected; calling open on an OPEN world
        // re-runs both validations and saves the same state again.
        if (currentState != ResourceWorldState.CLOSED && currentState != ResourceWorldState.OPEN) {
            throw new ResourceWorldUnavailableException(
                    currentState,
                    "Resource World cannot automatically open from state " + currentState + "."
            );
        }

        // Both validations come before any write, so a mismatched or unsafe world leaves the
        // persisted state untouched.
        validateIdentity();
        validateArrival(current);

        PluginState opened = current.withWorldState(ResourceWorldState.OPEN);
        stateRepository.save(opened);
        pluginState = opened;
        descriptor = descriptor.withState(ResourceWorldState.OPEN);
    }

    /**
     * Administrative close. Closing an already closed world is a no-op; other non-open states are rejected.
     */
    public synchronized void closeAdministrative() {
        PluginState current = pluginState;
        if (current.resetTransaction().isPresent()) {
            throw new ResourceWorldUnavailableException(
                    current.worldState(),
                    "Resource World cannot be manually closed while a reset transaction is active."
            );
        }
        // Returns before saving, so repeated closes write nothing.
        if (current.worldState() == ResourceWorldState.CLOSED) {
            return;
        }
        if (current.worldState() != ResourceWorldState.OPEN) {
            throw new ResourceWorldUnavailableException(
                    current.worldState(),
                    "Resource World cannot be manually closed from state " + current.worldState() + "."
            );
        }

        PluginState closed = current.withWorldState(ResourceWorldState.CLOSED);
        stateRepository.save(closed);
        pluginState = closed;
        descriptor = descriptor.withState(ResourceWorldState.CLOSED);
    }

    /**
     * Shutdown transition. Closes an open world with no active reset; in any other state it does nothing.
     */
    public synchronized void closeForShutdown() {
        PluginState current = pluginState;
        // Returns quietly instead of throwing so shutdown can continue whatever state the world is
        // in.
        if (current.worldState() != ResourceWorldState.OPEN
                || current.resetTransaction().isPresent()) {
            return;
        }

        PluginState closed = current.withWorldState(ResourceWorldState.CLOSED);
        stateRepository.save(closed);
        pluginState = closed;
        descriptor = descriptor.withState(ResourceWorldState.CLOSED);
    }

    /**
     * Persists and immediately applies a new managed-world arrival.
     *
     * @throws ResourceWorldUnavailableException during an active reset
     * @throws IllegalArgumentException for another world or an unsafe block position
     */
    public synchronized void setArrival(Location location) {
        Objects.requireNonNull(location, "location");
        PluginState current = pluginState;
        if (current.resetTransaction().isPresent()) {
            throw new ResourceWorldUnavailableException(
                    current.worldState(),
                    "Resource World arrival cannot be changed during an active reset."
            );
        }
        // The match is by key, not by World instance; this check does not require the world to be
        // OPEN, so a CLOSED world's arrival can also be changed.
        if (!isManagedWorld(location.getWorld())) {
            throw new IllegalArgumentException("Resource World arrival must be set inside the managed Resource World.");
        }
        // The same safety test that open and entryTicket later apply to the stored arrival, so a
        // location rejected here would also block entry.
        if (!ArrivalService.isSafe(location, safety)) {
            throw new IllegalArgumentException("Resource World arrival must be a safe in-border location.");
        }

        StoredLocation stored = ArrivalService.store(location);
        PluginState updated = current.withArrivalLocation(stored);
        stateRepository.save(updated);
        pluginState = updated;
        // The spawn is moved only after the save succeeds, so a failed save leaves both the stored
        // arrival and the world spawn unchanged.
        world.setSpawnLocation(location);
    }

    /**
     * Starts a persisted reset transaction and advances the public state to LOCKED.
     */
    public synchronized ResetTransaction beginReset(ResetTrigger trigger, Instant startedAt) {
        Objects.requireNonNull(trigger, "trigger");
        Objects.requireNonNull(startedAt, "startedAt");

        PluginState current = pluginState;
        // Only an OPEN world with no transaction may start a reset; a second beginReset while one
        // is running hits this.
        if (current.worldState() != ResourceWorldState.OPEN || current.resetTransaction().isPresent()) {
            throw new ResourceWorldUnavailableException(
                    current.worldState(),
                    "Resource World cannot begin another reset from its current state."
            );
        }
        // A generation of zero or less means no generation was committed, and EntryTicket would
        // also reject it.
        if (current.activeGeneration() <= 0) {
            throw new IllegalStateException("A Resource World reset requires a committed active generation.");
        }

        validateIdentity();
        // Read from the world that is still loaded, before anything is replaced, so the
        // transaction keeps the seed of the outgoing generation.
        long previousSeed = world.getSeed();
        long candidateGeneration;
        try {
            // For example active generation 3 gives candidate 4; at Long.MAX_VALUE the add
            // overflows and the reset is refused before anything is saved.
            candidateGeneration = Math.addExact(current.activeGeneration(), 1);
        } catch (ArithmeticException exception) {
            throw new IllegalStateException("Resource World generation counter cannot advance safely.", exception);
        }

        // The transaction starts at LOCKING, so the first advanceReset call must pass LOCKING as
        // the expected stage and EVACUATING as the next.
        ResetTransaction transaction = new ResetTransaction(
                UUID.randomUUID(),
                current.resourceWorldId(),
                current.activeGeneration(),
                candidateGeneration,
                previousSeed,
                startedAt,
                trigger,
                ResetStage.LOCKING,
                ""
        );
        PluginState locked = current.withResetTransaction(transaction, ResourceWorldState.LOCKED);
        stateRepository.save(locked);
        pluginState = locked;
        descriptor = descriptor.withState(ResourceWorldState.LOCKED);
        return transaction;
    }

    /**
     * Moves through the ordered reset workflow, except the generation commit which has its own
     * method. The active generation must remain the previous one until that commit.
     */
    public synchronized ResetTransaction advanceReset(ResetStage expectedStage, ResetStage nextStage) {
        Objects.requireNonNull(expectedStage, "expectedStage");
        Objects.requireNonNull(nextStage, "nextStage");
        PluginState current = pluginState;
        // Throws unless a transaction exists, sits at exactly expectedStage and carries this
        // world's ID, so a stale caller cannot skip or repeat a stage.
        ResetTransaction transaction = requireTransaction(expectedStage);
        // Only a single forward step is legal; it takes seven calls to go from LOCKING to
        // COMMITTING_GENERATION.
        if (!isLegalTransition(expectedStage, nextStage)) {
            throw new IllegalStateException(
                    "Illegal Resource World reset transition: " + expectedStage + " -> " + nextStage
            );
        }
        // The generation may change only in installValidatedReplacement, so every earlier stage
        // must still see the previous generation.
        if (current.activeGeneration() != transaction.previousGeneration()) {
            throw new IllegalStateException("Active generation changed before the reset generation commit point.");
        }

        ResetTransaction advanced = transaction.withStage(nextStage);
        // For example DELETING maps to RESETTING, which is what state() and entryTicket then see.
        ResourceWorldState replacementState = stateForStage(nextStage);
        PluginState updated = current.withResetTransaction(advanced, replacementState);
        stateRepository.save(updated);
        pluginState = updated;
        descriptor = descriptor.withState(replacementState);
        return advanced;
    }

    /**
     * Commits the validated replacement world as the candidate generation and moves the reset to OPENING.
     */
    public synchronized void installValidatedReplacement(
            World replacementWorld,
            ManagedWorldDescriptor replacementDescriptor,
            StoredLocation replacementArrival
    ) {
        Objects.requireNonNull(replacementWorld, "replacementWorld");
        Objects.requireNonNull(replacementDescriptor, "replacementDescriptor");
        Objects.requireNonNull(replacementArrival, "replacementArrival");

        PluginState current = pluginState;
        ResetTransaction transaction = requireTransaction(ResetStage.COMMITTING_GENERATION);
        // Once the commit has run, the active generation equals the candidate, so a second call
        // fails here instead of committing twice.
        if (current.activeGeneration() != transaction.previousGeneration()) {
            throw new IllegalStateException("Replacement generation cannot be committed twice.");
        }
        // Checks the replacement against the outgoing descriptor before the stored world or
        // descriptor change.
        validateReplacementIdentity(replacementWorld, replacementDescriptor, transaction);

        Location arrival = ArrivalService.restore(replacementWorld, replacementArrival);
        // The stored arrival must name the replacement world and be safe in it, so
        // completeResetAndOpen's validateArrival can pass later.
        if (!replacementArrival.worldName().equals(replacementWorld.getKey().value())
                || !ArrivalService.isSafe(arrival, safety)) {
            throw new IllegalStateException("Replacement Resource World arrival is invalid at commit time.");
        }

        ResetTransaction opening = transaction.withStage(ResetStage.OPENING);
        // The candidate generation and new arrival are persisted with the world still CLOSED and
        // the stage at OPENING, so it stays closed until completeResetAndOpen.
        PluginState committed = current.withCommittedGenerationDuringReset(
                transaction.candidateGeneration(),
                replacementArrival,
                opening,
                ResourceWorldState.CLOSED
        );
        // Saved before any field changes, so if the save throws the manager still holds the
        // previous world, descriptor and generation.
        stateRepository.save(committed);

        world = replacementWorld;
        // The replacement descriptor already carries the candidate generation, which
        // validateIdentity later compares against the committed pluginState.
        descriptor = replacementDescriptor.withState(ResourceWorldState.CLOSED);
        pluginState = committed;
    }

    /**
     * Persists COMPLETE with the world CLOSED, then clears the transaction and opens the world.
     */
    public synchronized void completeResetAndOpen() {
        PluginState current = pluginState;
        ResetTransaction transaction = requireTransaction(ResetStage.OPENING);
        // Proves installValidatedReplacement ran, since only it moves the active generation to the
        // candidate.
        if (current.activeGeneration() != transaction.candidateGeneration()) {
            throw new IllegalStateException("Replacement generation is not committed for reset completion.");
        }

        validateIdentity();
        validateArrival(current);

        // Two separate saves: if the second one throws, the persisted and in-memory state stay at
        // COMPLETE with the world CLOSED and the transaction still present.
        ResetTransaction complete = transaction.withStage(ResetStage.COMPLETE);
        PluginState durableComplete = current.withResetTransaction(complete, ResourceWorldState.CLOSED);
        stateRepository.save(durableComplete);
        pluginState = durableComplete;
        descriptor = descriptor.withState(ResourceWorldState.CLOSED);

        // Clearing the transaction is what lets isOpen, entryTicket and a later beginReset accept
        // the world.
        PluginState opened = durableComplete.withoutResetTransaction(ResourceWorldState.OPEN);
        stateRepository.save(opened);
        pluginState = opened;
        descriptor = descriptor.withState(ResourceWorldState.OPEN);
    }

    /** Records a reset failure without changing the active generation or loaded world. */
    public synchronized void markResetFailed(String summary) {
        PluginState current = pluginState;
        ResetTransaction transaction = current.resetTransaction()
                .orElseThrow(() -> new IllegalStateException("Cannot fail a Resource World reset when no transaction is active."));
        // A null or blank summary gets the default text; any other is trimmed, so "  disk full \n"
        // is stored as "disk full".
        String normalized = summary == null || summary.isBlank()
                ? "Resource World reset failed without an additional error summary."
                : summary.trim();
        ResetTransaction failed = transaction.failed(normalized);
        // The transaction is kept, so open, closeAdministrative and beginReset keep rejecting the
        // world after a failure.
        PluginState failedState = current.withResetTransaction(failed, ResourceWorldState.FAILED);
        stateRepository.save(failedState);
        pluginState = failedState;
        descriptor = descriptor.withState(ResourceWorldState.FAILED);
    }

    /**
     * Returns an entry ticket with a copied destination after reverifying the open invariant.
     */
    public synchronized EntryTicket entryTicket() {
        PluginState current = pluginState;
        ManagedWorldDescriptor currentDescriptor = descriptor;
        ResourceWorldState currentState = current.worldState();
        // Requires the persisted state, the descriptor state and the absence of a transaction to
        // agree, the same three conditions isOpen reads.
        if (currentState != ResourceWorldState.OPEN
                || currentDescriptor.state() != ResourceWorldState.OPEN
                || current.resetTransaction().isPresent()) {
            throw new ResourceWorldUnavailableException(
                    currentState,
                    "Resource World is not currently open for player entry."
            );
        }
        validateIdentity();
        // Identity and arrival are rechecked on every request, so an unloaded or swapped world, or
        // an arrival that became unsafe, throws instead of yielding a ticket.
        Location arrival = validateArrival(current);
        return new EntryTicket(current.activeGeneration(), arrival);
    }

    public boolean isOpen() {
        // A lock-free check of the three entryTicket conditions that does not revalidate identity
        // or arrival.
        return pluginState.worldState() == ResourceWorldState.OPEN
                && descriptor.state() == ResourceWorldState.OPEN
                && pluginState.resetTransaction().isEmpty();
    }

    public boolean isResetActive() {
        return pluginState.resetTransaction().isPresent();
    }

    public boolean isManagedWorld(World candidate) {
        World currentWorld = world;
        // Matches by key rather than instance, and a null candidate gives false.
        return candidate != null
                && currentWorld != null
                && candidate.getKey().equals(currentWorld.getKey());
    }

    public ResourceWorldState state() {
        return pluginState.worldState();
    }

    public PluginState pluginState() {
        return pluginState;
    }

    public ManagedWorldDescriptor descriptor() {
        return descriptor;
    }

    /**
     * Changes after installValidatedReplacement, so a reference obtained earlier still points to
     * the replaced world.
     */
    public World world() {
        return world;
    }

    private ResetTransaction requireTransaction(ResetStage expectedStage) {
        ResetTransaction transaction = pluginState.resetTransaction()
                .orElseThrow(() -> new IllegalStateException("Resource World reset transaction is not active."));
        if (transaction.stage() != expectedStage) {
            throw new IllegalStateException(
                    "Expected reset stage " + expectedStage + " but found " + transaction.stage() + "."
            );
        }
        // Guards against a persisted transaction that was started for a different Resource World
        // ID.
        if (!transaction.resourceWorldId().equals(pluginState.resourceWorldId())) {
            throw new IllegalStateException("Reset transaction belongs to a different Resource World ID.");
        }
        return transaction;
    }

    private static boolean isLegalTransition(ResetStage from, ResetStage to) {
        // The switch covers every ResetStage, so adding a constant fails compilation until its
        // successor is decided here.
        return switch (from) {
            case WARNING -> to == ResetStage.LOCKING;
            case LOCKING -> to == ResetStage.EVACUATING;
            case EVACUATING -> to == ResetStage.UNLOADING;
            case UNLOADING -> to == ResetStage.DELETING;
            case DELETING -> to == ResetStage.CREATING;
            case CREATING -> to == ResetStage.APPLYING_PROFILE;
            case APPLYING_PROFILE -> to == ResetStage.VALIDATING;
            // These stages have no successor through advanceReset; the commit step and completion
            // use their own methods.
            case COMMITTING_GENERATION, OPENING, COMPLETE, FAILED, NONE -> false;
            case VALIDATING -> to == ResetStage.COMMITTING_GENERATION;
        };
    }

    /**
     * Gives the public world state kept for a reset stage; OPENING and COMPLETE map to CLOSED, so
     * the world is not open until the transaction is cleared.
     */
    private static ResourceWorldState stateForStage(ResetStage stage) {
        return switch (stage) {
            case WARNING -> ResourceWorldState.WARNING;
            case LOCKING, EVACUATING -> ResourceWorldState.LOCKED;
            case UNLOADING, DELETING, CREATING, APPLYING_PROFILE, VALIDATING, COMMITTING_GENERATION ->
                    ResourceWorldState.RESETTING;
            case OPENING, COMPLETE -> ResourceWorldState.CLOSED;
            case FAILED -> ResourceWorldState.FAILED;
            // NONE has no world state and is rejected instead of being mapped.
            case NONE -> throw new IllegalArgumentException("NONE is not an active reset stage.");
        };
    }

    private void validateReplacementIdentity(
            World replacementWorld,
            ManagedWorldDescriptor replacementDescriptor,
            ResetTransaction transaction
    ) {
        ManagedWorldDescriptor previous = descriptor;
        // Every identity field except the generation must match the outgoing descriptor, and the
        // generation must be exactly the transaction's candidate.
        if (!replacementDescriptor.resourceWorldId().equals(previous.resourceWorldId())
                || !replacementDescriptor.ownershipToken().equals(previous.ownershipToken())
                || !replacementDescriptor.worldName().equals(previous.worldName())
                || !replacementDescriptor.environmentName().equals(previous.environmentName())
                || !replacementDescriptor.worldFolder().equals(previous.worldFolder())
                || replacementDescriptor.activeGeneration() != transaction.candidateGeneration()) {
            throw new IllegalStateException("Replacement Resource World identity does not match the reset transaction.");
        }
        if (!replacementWorld.getKey().value().equals(replacementDescriptor.worldName())
                || !replacementWorld.getEnvironment().name().equals(replacementDescriptor.environmentName())
                || !replacementWorld.getWorldPath().toAbsolutePath().normalize().equals(replacementDescriptor.worldFolder())) {
            throw new IllegalStateException("Replacement Paper world does not match its managed descriptor.");
        }

        World registered = server.getWorld(replacementWorld.getKey());
        // Reference comparison: a different World instance registered under the same key fails,
        // not just a missing one.
        if (registered == null || registered != replacementWorld) {
            throw new IllegalStateException("Replacement Resource World is not the active Paper world.");
        }
    }

    private void validateIdentity() {
        PluginState current = pluginState;
        ManagedWorldDescriptor currentDescriptor = descriptor;
        World currentWorld = world;
        // The persisted state and the descriptor must agree on ID, ownership token and generation
        // before the loaded world itself is compared.
        if (!current.resourceWorldId().equals(currentDescriptor.resourceWorldId())
                || !current.ownershipToken().equals(currentDescriptor.ownershipToken())
                || current.activeGeneration() != currentDescriptor.activeGeneration()) {
            throw new IllegalStateException("Managed Resource World identity does not match persistent state.");
        }
        if (!currentWorld.getKey().value().equals(currentDescriptor.worldName())) {
            throw new IllegalStateException("Loaded Resource World key does not match managed world identity.");
        }
        if (!currentWorld.getEnvironment().name().equals(currentDescriptor.environmentName())) {
            throw new IllegalStateException("Loaded Resource World environment does not match managed world identity.");
        }
        if (!currentWorld.getWorldPath().toAbsolutePath().normalize().equals(currentDescriptor.worldFolder())) {
            throw new IllegalStateException("Loaded Resource World folder does not match managed world identity.");
        }

        // Fails if the world was unloaded or replaced by another instance under the same key after
        // this manager stored its reference.
        World registered = server.getWorld(currentWorld.getKey());
        if (registered == null || registered != currentWorld) {
            throw new IllegalStateException("Managed Resource World is no longer registered as the active Paper world.");
        }
    }

    private Location validateArrival(PluginState current) {
        // Open, entry and reset completion all need a persisted arrival, so a state without one
        // cannot be opened.
        StoredLocation stored = current.arrivalLocation()
                .orElseThrow(() -> new IllegalStateException("Managed Resource World has no persisted arrival location."));
        World currentWorld = world;
        // Compares only the key's value part with the stored world name.
        if (!stored.worldName().equals(currentWorld.getKey().value())) {
            throw new IllegalStateException("Persisted Resource World arrival belongs to another world.");
        }
        // Restored against the current world reference and returned, so entryTicket hands out the
        // same Location that passed the safety check.
        Location arrival = ArrivalService.restore(currentWorld, stored);
        if (!ArrivalService.isSafe(arrival, safety)) {
            throw new IllegalStateException("Persisted Resource World arrival location is no longer safe.");
        }
        return arrival;
    }

    /** Non-null copied destination paired with the generation under which it was validated. */
    public record EntryTicket(long generation, Location destination) {
        public EntryTicket {
            // Generation zero or below is rejected, matching beginReset's need for a committed
            // generation.
            if (generation <= 0) {
                throw new IllegalArgumentException("Entry generation must be positive.");
            }
            // Copied on the way in, so the caller's Location can change later without changing the
            // ticket.
            destination = Objects.requireNonNull(destination, "destination").clone();
        }

        @Override
        public Location destination() {
            // Each read returns a fresh copy, so no caller can alter the destination another
            // caller sees.
            return destination.clone();
        }
    }
}
