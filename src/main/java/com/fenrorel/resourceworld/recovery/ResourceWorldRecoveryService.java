/*
 * Brings the managed resource world back to a consistent state after a reset was interrupted,
 * using the reset transaction saved in the plugin state. recover inspects the expected world
 * folder and its ownership marker, asks the planner for an action, and then rolls back to the
 * previous generation, resumes deletion, creates a new candidate, resumes a half-prepared
 * candidate, finalizes a committed one, or refuses. Forward steps save the next transaction stage
 * through the state repository before doing that stage's work, so a crash mid-recovery leaves a
 * resumable stage on disk. Successful paths meet in commitCandidate and finishCommitted, which
 * clear the transaction, leave the world CLOSED and report the outcome to the terminal observer.
 */
package com.fenrorel.resourceworld.recovery;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;
import com.fenrorel.resourceworld.lifecycle.ResetSeedStrategy;
import com.fenrorel.resourceworld.lifecycle.ResetStage;
import com.fenrorel.resourceworld.lifecycle.ResetTerminalObserver;
import com.fenrorel.resourceworld.lifecycle.ResetTransaction;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldState;
import com.fenrorel.resourceworld.lifecycle.WorldDeletionGuard;
import com.fenrorel.resourceworld.lifecycle.WorldDeletionService;
import com.fenrorel.resourceworld.persistence.PluginState;
import com.fenrorel.resourceworld.persistence.StatePersistenceException;
import com.fenrorel.resourceworld.persistence.StateRepository;
import com.fenrorel.resourceworld.persistence.StoredLocation;
import com.fenrorel.resourceworld.spawn.ArrivalService;
import com.fenrorel.resourceworld.world.ManagedWorldDescriptor;
import com.fenrorel.resourceworld.world.ProtectedWorldNames;
import com.fenrorel.resourceworld.world.ReplacementWorldService;
import com.fenrorel.resourceworld.world.ResourceWorldBootstrap.BootstrapResult;
import com.fenrorel.resourceworld.world.WorldBootstrapException;
import com.fenrorel.resourceworld.world.WorldFactory;
import com.fenrorel.resourceworld.world.WorldIdentity;
import com.fenrorel.resourceworld.world.WorldOwnershipMarker;
import com.fenrorel.resourceworld.world.WorldOwnershipMarkerStore;
import com.fenrorel.resourceworld.world.WorldProfileApplier;
import com.fenrorel.resourceworld.world.WorldStorageLayout;
import com.fenrorel.resourceworld.world.WorldValidator;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;

/** Reconciles the managed world when persisted reset progress was interrupted. */
public final class ResourceWorldRecoveryService {

    private final Server server;

    private final ResourceWorldSettings settings;

    private final StateRepository stateRepository;

    private final WorldOwnershipMarkerStore markerStore;

    /**
     * Maps the persisted state plus the on-disk snapshot to one recovery action; its choice alone
     * drives the switch in recover.
     */
    private final RecoveryPlanner planner = new RecoveryPlanner();

    private final WorldFactory worldFactory;

    private final WorldProfileApplier profileApplier = new WorldProfileApplier();

    private final ArrivalService arrivalService = new ArrivalService();

    private final WorldValidator worldValidator;

    private final WorldDeletionGuard deletionGuard;

    private final WorldDeletionService deletionService = new WorldDeletionService();

    private final ReplacementWorldService replacementWorldService;

    /**
     * Supplies the seed used when creating a candidate, and checks that a loaded or created
     * world's seed is the one the transaction expects; used at every point a candidate world is
     * touched.
     */
    private final ResetSeedStrategy resetSeedStrategy;

    /**
     * Receives the terminal success or failure outcome once recovery has saved its final state;
     * its failures are logged and never abort recovery.
     */
    private final ResetTerminalObserver terminalObserver;

    /**
     * Resolved once at construction and handed to the deletion guard, so deletions during recovery
     * are checked against the same set of names.
     */
    private final Set<String> protectedWorldNames;

    /**
     * Uses a random seed strategy and a no-op observer.
     */
    public ResourceWorldRecoveryService(
            Server server,
            ResourceWorldSettings settings,
            StateRepository stateRepository,
            WorldOwnershipMarkerStore markerStore) {
        this(server, settings, stateRepository, markerStore, ResetSeedStrategy.random(), ResetTerminalObserver.noOp());
    }

    /**
     * Keeps the caller's seed strategy but reports terminal outcomes to nobody.
     */
    public ResourceWorldRecoveryService(
            Server server,
            ResourceWorldSettings settings,
            StateRepository stateRepository,
            WorldOwnershipMarkerStore markerStore,
            ResetSeedStrategy resetSeedStrategy) {
        this(server, settings, stateRepository, markerStore, resetSeedStrategy, ResetTerminalObserver.noOp());
    }

    /**
     * The validator, deletion guard and replacement service are all built on the same marker store
     * passed here, so every ownership check in recovery reads the same markers.
     */
    public ResourceWorldRecoveryService(
            Server server,
            ResourceWorldSettings settings,
            StateRepository stateRepository,
            WorldOwnershipMarkerStore markerStore,
            ResetSeedStrategy resetSeedStrategy,
            ResetTerminalObserver terminalObserver) {
        this.server = Objects.requireNonNull(server, "server");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.stateRepository = Objects.requireNonNull(stateRepository, "stateRepository");
        this.markerStore = Objects.requireNonNull(markerStore, "markerStore");
        this.worldFactory = new WorldFactory(server);
        this.worldValidator = new WorldValidator(markerStore, settings.safety());
        this.deletionGuard = new WorldDeletionGuard(markerStore);
        this.replacementWorldService = new ReplacementWorldService(server, settings, markerStore);
        this.resetSeedStrategy = Objects.requireNonNull(resetSeedStrategy, "resetSeedStrategy");
        this.terminalObserver = Objects.requireNonNull(terminalObserver, "terminalObserver");
        this.protectedWorldNames = ProtectedWorldNames.resolve(server);
    }

    /**
     * Throws IllegalArgumentException when the state carries no reset transaction, and
     * WorldBootstrapException while the server is ticking worlds, since loading or deleting worlds
     * then is refused.
     */
    public BootstrapResult recover(PluginState state) {
        ResetTransaction transaction = state.resetTransaction()
                .orElseThrow(() -> new IllegalArgumentException("Recovery requires an active reset transaction."));
        if (server.isTickingWorlds()) {
            throw new WorldBootstrapException(
                    "Paper is currently ticking worlds; interrupted reset recovery must be deferred.");
        }
        // Folder and key are derived from the configured world name, not from anything stored in
        // the transaction.
        NamespacedKey worldKey = WorldIdentity.keyFor(settings.world().name());
        Path worldFolder = WorldStorageLayout.expectedWorldFolder(server, worldKey);
        RecoverySnapshot snapshot = inspect(worldFolder, worldKey);
        // A marker naming another world aborts before the planner runs, so no branch can load,
        // delete or commit a folder owned by a different managed world.
        snapshot.ownershipMarker().ifPresent(marker -> {
            if (!marker.worldName().equals(settings.world().name())) {
                throw new WorldBootstrapException(
                        "Interrupted reset ownership marker names a different managed world.");
            }
        });
        // FAIL_CLOSED throws without saving anything, so the interrupted transaction stays
        // persisted and world management stays closed until the state is fixed.
        return switch (planner.choose(state, snapshot)) {
            case ROLLBACK_TO_PREVIOUS_GENERATION -> rollbackPrevious(state, transaction, worldKey, worldFolder);
            case RESUME_DELETION -> resumeDeletion(state, transaction, worldKey, worldFolder);
            case CREATE_REPLACEMENT -> createReplacement(prepareCreatingState(state, transaction));
            case RESUME_CANDIDATE_PREPARATION -> resumeCandidate(state, transaction, worldKey, worldFolder);
            case FINALIZE_COMMITTED_GENERATION -> finalizeCommitted(state, transaction, worldKey, worldFolder);
            case FAIL_CLOSED -> throw new WorldBootstrapException(
                    "Interrupted Resource World reset cannot be reconciled automatically from stage "
                            + transaction.stage() + ". World management remains closed.");
        };
    }

    /**
     * Captures what is on disk and loaded right now, without changing anything, for the planner to
     * decide from.
     */
    private RecoverySnapshot inspect(Path worldFolder, NamespacedKey worldKey) {
        // Checked on its own because exists with NOFOLLOW_LINKS is true for a link itself; a
        // symlinked folder therefore counts as existing but never as a real directory.
        boolean symbolic = Files.isSymbolicLink(worldFolder);
        boolean exists = Files.exists(worldFolder, LinkOption.NOFOLLOW_LINKS);
        boolean realDirectory = exists && Files.isDirectory(worldFolder, LinkOption.NOFOLLOW_LINKS) && !symbolic;
        boolean loaded = server.getWorld(worldKey) != null;
        Optional<WorldOwnershipMarker> marker = Optional.empty();
        // The marker is only read from a real directory, so a missing or symlinked folder yields
        // an empty marker rather than one read through the link.
        if (realDirectory) {
            try {
                marker = markerStore.load(worldFolder);
            } catch (StatePersistenceException exception) {
                throw new WorldBootstrapException("Interrupted reset ownership marker cannot be trusted.", exception);
            }
        }
        return new RecoverySnapshot(exists, realDirectory, symbolic, loaded, marker);
    }

    /**
     * Reopens the world from before the reset and drops the transaction, recording the reset as a
     * failure.
     */
    private BootstrapResult rollbackPrevious(
            PluginState state,
            ResetTransaction transaction,
            NamespacedKey worldKey,
            Path worldFolder) {

        World world = worldFactory.loadExisting(
                worldKey,
                settings.world().environment(),
                worldFolder);
        // A matching seed is what proves the folder still holds the previous generation; any other
        // seed means something already replaced it, so recovery stops.
        if (world.getSeed() != transaction.previousSeed()) {
            throw new WorldBootstrapException(
                    "Previous Resource World seed changed during interrupted pre-deletion recovery.");
        }
        ManagedWorldDescriptor descriptor = descriptor(
                state,
                transaction.previousGeneration(),
                worldFolder,
                ResourceWorldState.CLOSED);
        // Profile and arrival are applied again and validated before the state is saved, so the
        // saved arrival always belongs to the world being reopened.
        profileApplier.apply(world, settings);
        Location arrival = arrivalService.establish(world, settings);
        StoredLocation storedArrival = ArrivalService.store(arrival);
        worldValidator.validate(world, worldKey, descriptor, storedArrival);
        PluginState recovered = state.withArrivalLocation(storedArrival)
                .withoutResetTransaction(ResourceWorldState.CLOSED);
        stateRepository.save(recovered);
        // Reported as a failure at the stage where the reset stopped, with no new seed, since no
        // replacement generation exists.
        notifyTerminalObserver(ResetTerminalObserver.Outcome.failure(
                transaction,
                OptionalLong.empty(),
                Instant.now(),
                transaction.stage(),
                "Interrupted reset recovery rolled back to the previous generation.",
                true));
        return new BootstrapResult(recovered, world, descriptor, world.getSeed(), false);
    }

    private BootstrapResult resumeDeletion(
            PluginState state,
            ResetTransaction transaction,
            NamespacedKey worldKey,
            Path worldFolder) {

        // The old world is described as RESETTING at the previous generation, the form the
        // deletion guard checks when approving a DELETING-stage removal.
        ManagedWorldDescriptor oldDescriptor = descriptor(
                state,
                transaction.previousGeneration(),
                worldFolder,
                ResourceWorldState.RESETTING);
        // The guard returns an approval only if the folder, marker, loaded flag and protected
        // names all allow deletion; delete then acts on that approval rather than on a raw path.
        var approval = deletionGuard.validate(
                WorldStorageLayout.primaryWorldFolder(server),
                oldDescriptor,
                server.getWorld(worldKey) != null,
                ResetStage.DELETING,
                protectedWorldNames);
        deletionService.delete(approval);
        return createReplacement(prepareCreatingState(state, transaction));
    }

    /**
     * Saves CREATING before any creation work so a crash during creation resumes in CREATING; a
     * transaction already in CREATING is kept as is, not rewritten.
     */
    private PluginState prepareCreatingState(PluginState state, ResetTransaction transaction) {
        ResetTransaction creating = transaction.stage() == ResetStage.CREATING
                ? transaction
                : transaction.withStage(ResetStage.CREATING);
        PluginState creatingState = state.withResetTransaction(creating, ResourceWorldState.RESETTING);
        stateRepository.save(creatingState);
        return creatingState;
    }

    /**
     * Takes only a state already saved at CREATING, as produced by prepareCreatingState.
     */
    private BootstrapResult createReplacement(PluginState creatingState) {
        ResetTransaction transaction = creatingState.resetTransaction().orElseThrow();
        if (transaction.stage() != ResetStage.CREATING) {
            throw new WorldBootstrapException("Replacement recovery creation requires CREATING stage.");
        }
        ReplacementWorldService.CreationCandidate creation =
                resetSeedStrategy.create(replacementWorldService, creatingState, transaction);
        // Checked straight after creation so a candidate with an unexpected seed is rejected
        // before any later stage is saved.
        resetSeedStrategy.verifyCandidateSeed(transaction, creation.seed());
        // Each stage is saved before the step it names, so after a crash the stored stage shows
        // which step may be incomplete.
        PluginState applying = persistStage(creatingState, ResetStage.APPLYING_PROFILE);
        ReplacementWorldService.PreparedCandidate prepared = replacementWorldService.applyProfile(creation);
        PluginState validating = persistStage(applying, ResetStage.VALIDATING);
        replacementWorldService.validate(prepared);
        PluginState committing = persistStage(validating, ResetStage.COMMITTING_GENERATION);
        return commitCandidate(committing, prepared.world(), prepared.descriptor(), prepared.arrival());
    }

    /**
     * Picks up a candidate folder that already exists and pushes it to the commit point from
     * whatever stage was saved.
     */
    private BootstrapResult resumeCandidate(
            PluginState state,
            ResetTransaction transaction,
            NamespacedKey worldKey,
            Path worldFolder) {

        World world = worldFactory.loadExisting(
                worldKey,
                settings.world().environment(),
                worldFolder);
        resetSeedStrategy.verifyCandidateSeed(transaction, world.getSeed());
        ManagedWorldDescriptor descriptor = descriptor(
                state,
                transaction.candidateGeneration(),
                worldFolder,
                ResourceWorldState.RESETTING);
        // Each stage is advanced only when the current one is exactly its predecessor, so a
        // transaction saved at VALIDATING skips the APPLYING_PROFILE advance; for example CREATING
        // goes through APPLYING_PROFILE and VALIDATING to COMMITTING_GENERATION, while a saved
        // COMMITTING_GENERATION saves nothing new.
        PluginState current = state;
        if (transaction.stage() == ResetStage.CREATING) {
            current = persistStage(current, ResetStage.APPLYING_PROFILE);
        }
        // Profile and arrival are redone on every resume, whatever the saved stage, because the
        // earlier attempt may have stopped halfway through them.
        profileApplier.apply(world, settings);
        Location arrival = arrivalService.establish(world, settings);
        StoredLocation storedArrival = ArrivalService.store(arrival);
        ResetStage stage = current.resetTransaction().orElseThrow().stage();
        if (stage == ResetStage.APPLYING_PROFILE) {
            current = persistStage(current, ResetStage.VALIDATING);
        }
        worldValidator.validate(world, worldKey, descriptor, storedArrival);
        stage = current.resetTransaction().orElseThrow().stage();
        if (stage == ResetStage.VALIDATING) {
            current = persistStage(current, ResetStage.COMMITTING_GENERATION);
        }
        // A transaction entering at any other stage, such as OPENING, passes through every advance
        // unchanged and is rejected here before any commit.
        if (current.resetTransaction().orElseThrow().stage() != ResetStage.COMMITTING_GENERATION) {
            throw new WorldBootstrapException("Candidate recovery did not reach COMMITTING_GENERATION safely.");
        }
        return commitCandidate(current, world, descriptor, storedArrival);
    }

    /**
     * Switches the active generation to the candidate in a single save.
     */
    private BootstrapResult commitCandidate(
            PluginState state,
            World world,
            ManagedWorldDescriptor descriptor,
            StoredLocation arrival) {

        ResetTransaction transaction = state.resetTransaction().orElseThrow();
        // The active generation must still equal the previous one; if it already names another
        // generation, the commit has happened or the state disagrees, and committing again is
        // refused.
        if (transaction.stage() != ResetStage.COMMITTING_GENERATION
                || state.activeGeneration() != transaction.previousGeneration()) {
            throw new WorldBootstrapException("Replacement generation recovery commit point is inconsistent.");
        }
        resetSeedStrategy.verifyCandidateSeed(transaction, world.getSeed());
        ResetTransaction opening = transaction.withStage(ResetStage.OPENING);
        // This one save is the commit point: active generation, arrival and the OPENING stage
        // change together, so the saved state never shows a new generation without its arrival.
        PluginState committed = state.withCommittedGenerationDuringReset(
                transaction.candidateGeneration(),
                arrival,
                opening,
                ResourceWorldState.CLOSED);
        stateRepository.save(committed);
        return finishCommitted(committed, world, descriptor.withState(ResourceWorldState.CLOSED), arrival);
    }

    /**
     * Handles a generation already committed in the saved state, checking the loaded world against
     * the candidate seed and finishing the transaction.
     */
    private BootstrapResult finalizeCommitted(
            PluginState state,
            ResetTransaction transaction,
            NamespacedKey worldKey,
            Path worldFolder) {

        World world = worldFactory.loadExisting(
                worldKey,
                settings.world().environment(),
                worldFolder);
        resetSeedStrategy.verifyCandidateSeed(transaction, world.getSeed());
        ManagedWorldDescriptor descriptor = descriptor(
                state,
                transaction.candidateGeneration(),
                worldFolder,
                ResourceWorldState.CLOSED);
        // The profile is reapplied but the arrival is not re-established; the arrival saved at
        // commit must exist and is validated against the loaded world.
        profileApplier.apply(world, settings);
        StoredLocation arrival = state.arrivalLocation()
                .orElseThrow(() -> new WorldBootstrapException(
                        "Committed replacement has no persisted arrival location."));
        worldValidator.validate(world, worldKey, descriptor, arrival);
        return finishCommitted(state, world, descriptor, arrival);
    }

    /**
     * Retires the transaction in two saves, OPENING to COMPLETE and then removal, so a crash
     * between them leaves a COMPLETE stage that this method accepts on the next run.
     */
    private BootstrapResult finishCommitted(
            PluginState state,
            World world,
            ManagedWorldDescriptor descriptor,
            StoredLocation arrival) {

        ResetTransaction transaction = state.resetTransaction().orElseThrow();
        PluginState completeState = state;
        if (transaction.stage() == ResetStage.OPENING) {
            ResetTransaction complete = transaction.withStage(ResetStage.COMPLETE);
            completeState = state.withResetTransaction(complete, ResourceWorldState.CLOSED);
            stateRepository.save(completeState);
        } else if (transaction.stage() != ResetStage.COMPLETE) {
            throw new WorldBootstrapException(
                    "Committed recovery expected OPENING or COMPLETE but found " + transaction.stage() + ".");
        }
        // Saved even when the stage was already COMPLETE, since the transaction is still present
        // in that case.
        PluginState recovered = completeState.withoutResetTransaction(ResourceWorldState.CLOSED);
        stateRepository.save(recovered);
        // The outcome uses the transaction as read on entry, so its stage is OPENING or COMPLETE
        // depending on where recovery resumed.
        notifyTerminalObserver(ResetTerminalObserver.Outcome.success(
                transaction,
                world.getSeed(),
                Instant.now(),
                true));
        return new BootstrapResult(
                recovered,
                world,
                descriptor.withState(ResourceWorldState.CLOSED),
                world.getSeed(),
                false);
    }

    /**
     * Always marks the world RESETTING while a stage is advanced, and returns the saved state so
     * callers chain the next step from it.
     */
    private PluginState persistStage(PluginState state, ResetStage nextStage) {
        ResetTransaction current = state.resetTransaction().orElseThrow();
        ResetTransaction advanced = current.withStage(nextStage);
        PluginState updated = state.withResetTransaction(advanced, ResourceWorldState.RESETTING);
        stateRepository.save(updated);
        return updated;
    }

    /**
     * Runs only after the terminal state has been saved; a runtime failure in the observer is
     * logged as SEVERE and swallowed so the recovered result is still returned.
     */
    private void notifyTerminalObserver(ResetTerminalObserver.Outcome outcome) {
        try {
            terminalObserver.onTerminal(outcome);
        } catch (RuntimeException observerFailure) {
            server.getLogger().log(
                    Level.SEVERE,
                    "Resource World recovery reached a durable terminal reset outcome, but diagnostic reset history could not be recorded.",
                    observerFailure);
        }
    }

    /**
     * Identity and ownership token come from the persisted state and name, environment and border
     * from current settings; only generation and runtime state vary between callers.
     */
    private ManagedWorldDescriptor descriptor(
            PluginState state,
            long generation,
            Path worldFolder,
            ResourceWorldState runtimeState) {
        return new ManagedWorldDescriptor(
                state.resourceWorldId(),
                state.ownershipToken(),
                settings.world().name(),
                settings.world().environment().name(),
                generation,
                worldFolder,
                settings.border().size(),
                settings.border().centerX(),
                settings.border().centerZ(),
                runtimeState);
    }
}
