/*
 * Brings the single managed world up at startup along one of two paths chosen from persisted
 * PluginState. With active generation zero it creates generation 1 from a random or prepared seed,
 * profiles it, sets an arrival point, writes the ownership marker, validates, and only then saves
 * the committed state. With a committed generation it checks the existing folder and its marker
 * before loading, reapplies the profile, restores or re-establishes the arrival point, validates,
 * and saves it. Both paths refuse to run while a reset transaction is recorded, and failures try
 * to unload any world they loaded.
 */
package com.fenrorel.resourceworld.world;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldState;
import com.fenrorel.resourceworld.persistence.PluginState;
import com.fenrorel.resourceworld.persistence.StatePersistenceException;
import com.fenrorel.resourceworld.persistence.StateRepository;
import com.fenrorel.resourceworld.persistence.StoredLocation;
import com.fenrorel.resourceworld.spawn.ArrivalService;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;

/**
 * Coordinates persistent generation selection, physical ownership, profile application,
 * and validation for the fixed Generation 1 creation/reload paths.
 */
public final class ResourceWorldBootstrap {
    private final Server server;
    private final ResourceWorldSettings settings;
    private final StateRepository stateRepository;
    private final WorldOwnershipMarkerStore markerStore;
    private final WorldFactory worldFactory;
    private final WorldProfileApplier profileApplier;
    private final ArrivalService arrivalService;
    private final WorldValidator worldValidator;

    public ResourceWorldBootstrap(
            Server server,
            ResourceWorldSettings settings,
            StateRepository stateRepository,
            WorldOwnershipMarkerStore markerStore) {
        // Unlike ReplacementWorldService, the arguments are not null-checked. A null settings
        // throws only when safety() is read below.
        this.server = server;
        this.settings = settings;
        this.stateRepository = stateRepository;
        this.markerStore = markerStore;
        this.worldFactory = new WorldFactory(server);
        this.profileApplier = new WorldProfileApplier();
        this.arrivalService = new ArrivalService();
        this.worldValidator = new WorldValidator(markerStore, settings.safety());
    }

    /**
     * Initializes exactly one managed generation. Generation 0 state creates Generation 1; committed
     * state reloads only that generation's exact persisted world folder. Unknown folders are never
     * silently adopted or deleted.
     */
    public BootstrapResult initialize(PluginState state) {
        requireNoInterruptedReset(state);
        NamespacedKey worldKey = WorldIdentity.keyFor(settings.world().name());
        Path worldFolder = WorldStorageLayout.expectedWorldFolder(server, worldKey);
        // Generation zero means nothing is committed yet, so the random-seed path creates
        // generation 1. Any other value reloads the persisted generation and ignores seed
        // selection.
        if (state.activeGeneration() == 0L) {
            return createInitialGeneration(
                    state,
                    worldKey,
                    worldFolder,
                    GenerationSeedSelection.randomInitial());
        }
        return restoreActiveGeneration(state, worldKey, worldFolder);
    }

    /** Creates the uncommitted Generation 1 from an already chosen seed. */
    public BootstrapResult initializeWithPreparedSeed(PluginState state, long preparedSeed) {
        requireNoInterruptedReset(state);
        // A prepared seed is accepted only while nothing is committed. It is never used to
        // recreate an existing generation.
        if (state.activeGeneration() != 0L) {
            throw new WorldBootstrapException(
                    "Prepared seed bootstrap is supported only for an uncommitted Generation 1.");
        }
        NamespacedKey worldKey = WorldIdentity.keyFor(settings.world().name());
        Path worldFolder = WorldStorageLayout.expectedWorldFolder(server, worldKey);
        return createInitialGeneration(
                state,
                worldKey,
                worldFolder,
                GenerationSeedSelection.prepared(preparedSeed));
    }

    private static void requireNoInterruptedReset(PluginState state) {
        // Any recorded transaction blocks both initialize paths, whatever the active generation
        // is.
        if (state.resetTransaction().isPresent()) {
            throw new WorldBootstrapException(
                    "An interrupted reset transaction exists. Normal bootstrap is refused until recovery "
                            + "reconciles the durable reset state safely.");
        }
    }

    private BootstrapResult createInitialGeneration(
            PluginState state,
            NamespacedKey worldKey,
            Path worldFolder,
            long seed) {
        // These three refusals run before any world is created. A stray arrival, folder or loaded
        // key without a committed owner ends the call without touching disk.
        if (state.arrivalLocation().isPresent()) {
            throw new WorldBootstrapException("Generation 0 cannot already have an active arrival location.");
        }
        if (Files.exists(worldFolder, LinkOption.NOFOLLOW_LINKS)) {
            throw new WorldBootstrapException(
                    "Configured Resource World folder already exists but no committed generation owns it. "
                            + "Automatic adoption or deletion is refused: " + worldFolder);
        }
        if (server.getWorld(worldKey) != null) {
            throw new WorldBootstrapException(
                    "Configured Resource World key is already loaded but no committed generation owns it: "
                            + worldKey);
        }

        // Initial creation always targets generation 1, regardless of the seed source.
        long candidateGeneration = 1L;
        // Stays null if createFresh throws, so the catch block has nothing to unload in that case.
        World createdWorld = null;
        try {
            createdWorld = worldFactory.createFresh(
                    worldKey,
                    settings.world().environment(),
                    seed,
                    worldFolder);
            ManagedWorldDescriptor candidate = descriptor(
                    state,
                    candidateGeneration,
                    worldFolder,
                    ResourceWorldState.CLOSED);
            profileApplier.apply(createdWorld, settings);
            Location arrival = arrivalService.establish(createdWorld, settings);
            StoredLocation storedArrival = ArrivalService.store(arrival);

            // The ownership marker is written before validation; the generation is only committed
            // to persistent state after validation has passed.
            markerStore.save(worldFolder, new WorldOwnershipMarker(
                    state.resourceWorldId(),
                    state.ownershipToken(),
                    settings.world().name(),
                    candidateGeneration));
            worldValidator.validate(createdWorld, worldKey, candidate, storedArrival);

            // Persistent state changes only here, after validation. If the save throws, the world
            // is unloaded but the marker written above remains in the folder.
            PluginState committed = state.withCommittedGeneration(candidateGeneration, storedArrival);
            stateRepository.save(committed);
            return new BootstrapResult(committed, createdWorld, candidate, seed, true);
        } catch (RuntimeException exception) {
            safelyUnloadFailedCandidate(createdWorld);
            // Bootstrap exceptions are rethrown as they are, and any other runtime exception is
            // wrapped with it as the cause, so callers see one exception type.
            if (exception instanceof WorldBootstrapException worldBootstrapException) {
                throw worldBootstrapException;
            }
            throw new WorldBootstrapException("Initial Resource World creation failed safely.", exception);
        }
    }

    private BootstrapResult restoreActiveGeneration(
            PluginState state,
            NamespacedKey worldKey,
            Path worldFolder) {
        // The folder must already exist and pass the storage layout checks before the marker is
        // read or anything is loaded.
        WorldStorageLayout.requireUnlinkedExistingWorldFolder(
                WorldStorageLayout.primaryWorldFolder(server),
                worldKey,
                worldFolder);
        ManagedWorldDescriptor descriptor = descriptor(
                state,
                state.activeGeneration(),
                worldFolder,
                ResourceWorldState.CLOSED);
        // The marker is compared with state before loadExisting, so a mismatched folder is never
        // loaded.
        verifyMarkerBeforeLoad(descriptor);
        // Captured before loading, so a world that was already loaded before this call stays
        // loaded if reload fails.
        boolean alreadyLoaded = server.getWorld(worldKey) != null;
        World world = worldFactory.loadExisting(worldKey, settings.world().environment(), worldFolder);
        try {
            profileApplier.apply(world, settings);
            Location arrival = restoreCommittedArrivalOrEstablishDefault(world, state);
            StoredLocation storedArrival = ArrivalService.store(arrival);
            worldValidator.validate(world, worldKey, descriptor, storedArrival);
            // Only the arrival location is refreshed; the active generation is unchanged. The seed
            // comes from the loaded world and createdNewGeneration is false.
            PluginState refreshed = state.withArrivalLocation(storedArrival);
            stateRepository.save(refreshed);
            return new BootstrapResult(refreshed, world, descriptor, world.getSeed(), false);
        } catch (RuntimeException exception) {
            // Like a failed creation, a world loaded by this reload is not left loaded unvalidated.
            if (!alreadyLoaded) {
                safelyUnloadFailedCandidate(world);
            }
            throw exception;
        }
    }

    private Location restoreCommittedArrivalOrEstablishDefault(World world, PluginState state) {
        if (state.arrivalLocation().isEmpty()) {
            // No committed arrival location yet; establish a default one.
            return arrivalService.establish(world, settings);
        }
        StoredLocation stored = state.arrivalLocation().orElseThrow();
        // A stored arrival whose world name differs from the world key's value is an error, not a
        // case for re-establishing a default.
        if (!stored.worldName().equals(world.getKey().value())) {
            throw new WorldBootstrapException("Committed Resource World arrival location belongs to a different world key.");
        }
        Location restored = ArrivalService.restore(world, stored);
        // An unsafe stored arrival falls back to a freshly established one, which is returned and
        // later saved in place of the stored one.
        if (!ArrivalService.isSafe(restored, settings.safety())) {
            // The stored arrival is no longer safe, so a fresh default arrival is established instead.
            return arrivalService.establish(world, settings);
        }
        // The restored location is kept only when the server accepts it as the spawn. A false
        // return is treated as a failure.
        if (!world.setSpawnLocation(restored)) {
            throw new WorldBootstrapException("Paper rejected the committed Resource World arrival location.");
        }
        return restored;
    }

    /**
     * A missing marker and an unreadable marker (StatePersistenceException) are both turned into
     * refusals to load.
     */
    private void verifyMarkerBeforeLoad(ManagedWorldDescriptor descriptor) {
        final WorldOwnershipMarker marker;
        try {
            marker = markerStore.load(descriptor.worldFolder()).orElseThrow(() ->
                    new WorldBootstrapException("Committed Resource World has no ownership marker; loading is refused."));
        } catch (StatePersistenceException exception) {
            throw new WorldBootstrapException(
                    "Committed Resource World ownership marker cannot be trusted; loading is refused.",
                    exception);
        }
        // All four fields must match. A marker from an older generation of the same world, for
        // example generation 2 when state says 3, is refused.
        if (!marker.resourceWorldId().equals(descriptor.resourceWorldId())
                || !marker.ownershipToken().equals(descriptor.ownershipToken())
                || !marker.worldName().equals(descriptor.worldName())
                || marker.generation() != descriptor.activeGeneration()) {
            throw new WorldBootstrapException("Committed Resource World ownership marker does not match persistent plugin state.");
        }
    }

    /**
     * Shared by both paths so that creation and reload build descriptors from the same settings
     * fields.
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

    /**
     * Unloads only when the server is not ticking worlds and no players are in the world;
     * otherwise the world stays loaded. unloadWorld is asked to save, and any exception it throws
     * is dropped so the caller's original failure is the one thrown.
     */
    private void safelyUnloadFailedCandidate(World world) {
        if (world != null && !server.isTickingWorlds() && world.getPlayers().isEmpty()) {
            try {
                server.unloadWorld(world, true);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * createdNewGeneration is true only on the initial creation path. seed is the chosen seed
     * there and the loaded world's seed on reload.
     */
    public record BootstrapResult(
            PluginState state,
            World world,
            ManagedWorldDescriptor descriptor,
            long seed,
            boolean createdNewGeneration) {
    }
}
