/*
 * Builds a replacement world generation in three caller-driven steps. First, create or
 * createWithPreparedSeed refuses to run while the managed key is loaded or its folder exists. It
 * then creates the world, describes it as RESETTING with the candidate generation, and writes the
 * ownership marker into the new folder. Second, applyProfile applies the world profile and
 * establishes the arrival location, returning a PreparedCandidate. Third, validate checks that
 * candidate through WorldValidator. Nothing here commits persistent state or unloads a world, and
 * exceptions pass to the caller.
 */
package com.fenrorel.resourceworld.world;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldState;
import com.fenrorel.resourceworld.persistence.PluginState;
import com.fenrorel.resourceworld.persistence.StoredLocation;
import com.fenrorel.resourceworld.spawn.ArrivalService;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.LongSupplier;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;

/** Creates, profiles and validates replacement world candidates. */
public final class ReplacementWorldService {
    private final Server server;
    private final ResourceWorldSettings settings;
    private final WorldOwnershipMarkerStore markerStore;
    private final WorldFactory worldFactory;
    private final WorldProfileApplier profileApplier;
    private final ArrivalService arrivalService;
    private final WorldValidator worldValidator;

    public ReplacementWorldService(
            Server server,
            ResourceWorldSettings settings,
            WorldOwnershipMarkerStore markerStore) {
        this.server = Objects.requireNonNull(server, "server");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.markerStore = Objects.requireNonNull(markerStore, "markerStore");
        this.worldFactory = new WorldFactory(server);
        this.profileApplier = new WorldProfileApplier();
        this.arrivalService = new ArrivalService();
        // The validator uses the same safety settings that the arrival search is configured with.
        this.worldValidator = new WorldValidator(markerStore, settings.safety());
    }

    /** Creates and marks a candidate with a random seed that differs from the previous one. */
    public CreationCandidate create(
            PluginState state,
            long candidateGeneration,
            long previousSeed) {
        // The lambda runs only after every precondition in createWithSeedSupplier passes, so no
        // seed is drawn for a refused creation.
        return createWithSeedSupplier(
                state,
                candidateGeneration,
                () -> GenerationSeedSelection.randomReplacement(previousSeed));
    }

    /** Creates and marks a candidate with an already chosen seed. */
    public CreationCandidate createWithPreparedSeed(
            PluginState state,
            long candidateGeneration,
            long preparedSeed) {
        return createWithSeedSupplier(
                state,
                candidateGeneration,
                () -> GenerationSeedSelection.prepared(preparedSeed));
    }

    private CreationCandidate createWithSeedSupplier(
            PluginState state,
            long candidateGeneration,
            LongSupplier seedSupplier) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(seedSupplier, "seedSupplier");
        // The candidate must be strictly greater than the active generation. With active 3, a
        // candidate of 3 is refused and 4 is accepted.
        if (candidateGeneration <= state.activeGeneration()) {
            throw new WorldBootstrapException("Replacement generation must advance the active generation.");
        }

        NamespacedKey worldKey = WorldIdentity.keyFor(settings.world().name());
        Path worldFolder = WorldStorageLayout.expectedWorldFolder(server, worldKey);
        // Refused while loaded, because creating over a loaded key would reuse the old world.
        if (server.getWorld(worldKey) != null) {
            throw new WorldBootstrapException(
                    "Replacement creation refused because the managed world key is still loaded: " + worldKey);
        }
        // NOFOLLOW_LINKS makes a symbolic link at the folder path count as existing even if its
        // target is gone.
        if (Files.exists(worldFolder, LinkOption.NOFOLLOW_LINKS)) {
            throw new WorldBootstrapException(
                    "Replacement creation refused because the old managed world folder still exists: " + worldFolder);
        }

        long seed = seedSupplier.getAsLong();
        World world = worldFactory.createFresh(
                worldKey,
                settings.world().environment(),
                seed,
                worldFolder);
        // Border values and names come from current settings, not from the previous generation,
        // and the state is RESETTING until the caller moves it on.
        ManagedWorldDescriptor descriptor = new ManagedWorldDescriptor(
                state.resourceWorldId(),
                state.ownershipToken(),
                settings.world().name(),
                settings.world().environment().name(),
                candidateGeneration,
                worldFolder,
                settings.border().size(),
                settings.border().centerX(),
                settings.border().centerZ(),
                ResourceWorldState.RESETTING);
        // The marker records the candidate generation before profiling or validation, so a folder
        // left by a later failure still carries this generation's marker.
        markerStore.save(worldFolder, new WorldOwnershipMarker(
                descriptor.resourceWorldId(),
                descriptor.ownershipToken(),
                descriptor.worldName(),
                descriptor.activeGeneration()));
        return new CreationCandidate(world, descriptor, seed);
    }

    public PreparedCandidate applyProfile(CreationCandidate candidate) {
        Objects.requireNonNull(candidate, "candidate");
        profileApplier.apply(candidate.world(), settings);
        // establish sets and returns the arrival location on the candidate world, and store
        // converts it into the persisted form carried forward.
        Location arrival = arrivalService.establish(candidate.world(), settings);
        StoredLocation storedArrival = ArrivalService.store(arrival);
        return new PreparedCandidate(
                candidate.world(),
                candidate.descriptor(),
                candidate.seed(),
                storedArrival);
    }

    public void validate(PreparedCandidate candidate) {
        Objects.requireNonNull(candidate, "candidate");
        // The world key is derived again from the descriptor's world name, so the validator checks
        // the world against the name the marker was written with.
        worldValidator.validate(
                candidate.world(),
                WorldIdentity.keyFor(candidate.descriptor().worldName()),
                candidate.descriptor(),
                candidate.arrival());
    }

    /**
     * seed is a primitive and is not checked; any long value is accepted.
     */
    public record CreationCandidate(World world, ManagedWorldDescriptor descriptor, long seed) {
        public CreationCandidate {
            Objects.requireNonNull(world, "world");
            Objects.requireNonNull(descriptor, "descriptor");
        }
    }

    /**
     * Unlike CreationCandidate, this also requires the stored arrival location, which is set only
     * by applyProfile.
     */
    public record PreparedCandidate(
            World world,
            ManagedWorldDescriptor descriptor,
            long seed,
            StoredLocation arrival) {
        public PreparedCandidate {
            Objects.requireNonNull(world, "world");
            Objects.requireNonNull(descriptor, "descriptor");
            Objects.requireNonNull(arrival, "arrival");
        }
    }
}
