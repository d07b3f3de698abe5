/*
 * Decides whether a managed world's folder may be deleted during a reset. It returns an
 * ApprovedDeletion only when every check passes and otherwise throws
 * WorldDeletionRefusedException. The checks run from cheap to costly: the stage must be DELETING,
 * the world must be unloaded, and the name must not be protected. Then the target folder must
 * resolve through WorldStorageLayout, and an ownership marker must exist there and match the
 * descriptor. Path and marker errors from lower layers are turned into refusals, and this class
 * deletes nothing itself.
 */
package com.fenrorel.resourceworld.lifecycle;

import com.fenrorel.resourceworld.persistence.StatePersistenceException;
import com.fenrorel.resourceworld.world.ManagedWorldDescriptor;
import com.fenrorel.resourceworld.world.WorldBootstrapException;
import com.fenrorel.resourceworld.world.WorldIdentity;
import com.fenrorel.resourceworld.world.WorldOwnershipMarker;
import com.fenrorel.resourceworld.world.WorldOwnershipMarkerStore;
import com.fenrorel.resourceworld.world.WorldStorageLayout;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;

/** Validates exact managed generation ownership before destructive reset filesystem work. */
public final class WorldDeletionGuard {
    /**
     * Reads the ownership marker stored in the resolved world folder.
     */
    private final WorldOwnershipMarkerStore ownershipMarkerStore;

    public WorldDeletionGuard(WorldOwnershipMarkerStore ownershipMarkerStore) {
        this.ownershipMarkerStore = ownershipMarkerStore;
    }

    public ApprovedDeletion validate(
            Path primaryWorldFolder,
            ManagedWorldDescriptor descriptor,
            boolean bukkitWorldLoaded,
            ResetStage resetStage,
            Set<String> protectedWorldNames) {
        // Stage and load-state checks come first, before any path is resolved or any file is read.
        if (resetStage != ResetStage.DELETING) {
            throw new WorldDeletionRefusedException(
                    "World deletion is allowed only while the reset transaction is in DELETING stage.");
        }
        if (bukkitWorldLoaded) {
            throw new WorldDeletionRefusedException(
                    "Managed Resource World is still loaded; filesystem deletion is refused.");
        }
        // Both sides are lowercased with Locale.ROOT, so "Resource" matches a protected "resource"
        // regardless of the server's default locale. Null entries in the set are skipped.
        final String normalizedWorldName = descriptor.worldName().toLowerCase(Locale.ROOT);
        for (String protectedWorldName : protectedWorldNames) {
            if (protectedWorldName != null
                    && normalizedWorldName.equals(protectedWorldName.toLowerCase(Locale.ROOT))) {
                throw new WorldDeletionRefusedException(
                        "Configured Resource World name is protected and cannot be deleted.");
            }
        }
        final NamespacedKey worldKey = WorldIdentity.keyFor(descriptor.worldName());
        // The primary folder is made absolute and normalized before the target folder is resolved
        // against it.
        final Path normalizedPrimary = primaryWorldFolder.toAbsolutePath().normalize();
        final Path normalizedTarget;
        try {
            // A WorldBootstrapException from resolving the target is rethrown as a refusal that
            // keeps the original message.
            normalizedTarget = WorldStorageLayout.requireUnlinkedExistingWorldFolder(
                    normalizedPrimary, worldKey, descriptor.worldFolder());
        } catch (WorldBootstrapException exception) {
            throw new WorldDeletionRefusedException(
                    "Managed world keyed-storage path cannot be proven safely: " + exception.getMessage());
        }
        final WorldOwnershipMarker marker;
        try {
            // A missing marker and a marker that fails to load are both refusals; only a loaded
            // marker continues to the identity check.
            marker = ownershipMarkerStore.load(normalizedTarget)
                    .orElseThrow(() -> new WorldDeletionRefusedException(
                            "Managed world ownership marker is missing; destructive deletion is refused."));
        } catch (StatePersistenceException exception) {
            throw new WorldDeletionRefusedException(
                    "Managed world ownership marker cannot be trusted: " + exception.getMessage());
        }
        // All four fields must match. For example, a marker at generation 4 against a descriptor
        // whose active generation is 5 is refused even when the id, token and name are equal.
        if (!marker.resourceWorldId().equals(descriptor.resourceWorldId())
                || !marker.ownershipToken().equals(descriptor.ownershipToken())
                || !marker.worldName().equals(descriptor.worldName())
                || marker.generation() != descriptor.activeGeneration()) {
            throw new WorldDeletionRefusedException(
                    "Managed world ownership marker does not match the active Resource World identity.");
        }
        return new ApprovedDeletion(normalizedPrimary, worldKey, normalizedTarget);
    }

    /**
     * It has a private constructor, so only validate can create one, and it carries the normalized
     * values that validate checked. The paths are normalized again here. Only path is public; the
     * other accessors are package-private.
     */
    public static final class ApprovedDeletion {
        private final Path primaryWorldFolder;
        private final NamespacedKey worldKey;
        private final Path path;

        private ApprovedDeletion(Path primaryWorldFolder, NamespacedKey worldKey, Path path) {
            this.primaryWorldFolder = Objects.requireNonNull(primaryWorldFolder, "primaryWorldFolder")
                    .toAbsolutePath().normalize();
            this.worldKey = Objects.requireNonNull(worldKey, "worldKey");
            this.path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
        }

        Path primaryWorldFolder() { return primaryWorldFolder; }
        NamespacedKey worldKey() { return worldKey; }
        public Path path() { return path; }
    }
}
