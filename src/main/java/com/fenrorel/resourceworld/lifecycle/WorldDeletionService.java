/*
 * Checks an approved world folder again and then deletes it from the bottom up. First it
 * re-proves, through WorldStorageLayout, that the approved path still resolves to the same
 * unlinked folder that exists. Next it rejects a target that is a symbolic link or not a real
 * directory. It then walks the tree and removes each entry through the injected DeleteOperation,
 * deleting the ownership marker only just before the root itself. As a result, a walk that fails
 * part way leaves the marker in place. Any check or I/O failure is raised as
 * WorldDeletionException.
 */
package com.fenrorel.resourceworld.lifecycle;

import com.fenrorel.resourceworld.world.WorldBootstrapException;
import com.fenrorel.resourceworld.world.WorldOwnershipMarkerStore;
import com.fenrorel.resourceworld.world.WorldStorageLayout;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

/**
 * Destroys one already-approved managed Resource World folder.
 * The target's storage identity is revalidated immediately before the recursive
 * deletion, and the ownership marker is removed only after the rest of the
 * folder's contents.
 */
public final class WorldDeletionService {
    private final DeleteOperation deleteOperation;

    public WorldDeletionService() {
        // Files.delete throws if the path is missing or if a directory still has entries, so a
        // partial removal surfaces as an IOException.
        this(Files::delete);
    }

    /**
     * Same-package callers can supply a different delete step; the null check keeps the walk from
     * failing later on a null operation.
     */
    WorldDeletionService(DeleteOperation deleteOperation) {
        this.deleteOperation = Objects.requireNonNull(deleteOperation, "deleteOperation");
    }

    /** Must only be called after {@link WorldDeletionGuard} approved the target. */
    public void delete(WorldDeletionGuard.ApprovedDeletion approval) {
        Objects.requireNonNull(approval, "approval");
        Path target = approval.path();
        Path ownershipMarker = target.resolve(WorldOwnershipMarkerStore.FILE_NAME);
        try {
            Path reproven = WorldStorageLayout.requireUnlinkedExistingWorldFolder(
                    approval.primaryWorldFolder(), approval.worldKey(), target);
            // The re-proven path must equal the approved one exactly; if it resolves elsewhere,
            // the approval no longer describes the folder being deleted.
            if (!reproven.equals(target)) {
                throw new WorldDeletionException(
                        "Approved Resource World path changed before deletion.");
            }
        } catch (WorldBootstrapException exception) {
            throw new WorldDeletionException(
                    "Approved Resource World storage identity changed before deletion.",
                    exception);
        }
        if (Files.isSymbolicLink(target)) {
            throw new WorldDeletionException(
                    "Approved Resource World target became a symbolic link before deletion.");
        }
        // NOFOLLOW_LINKS makes the checks inspect the entry itself, so a link at the target is
        // never followed into another tree.
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                || !Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new WorldDeletionException(
                    "Approved Resource World target is missing or no longer a real directory: "
                            + target);
        }

        try {
            Files.walkFileTree(target, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                        throws IOException {
                    // The marker is skipped here so that it outlives every other file in the tree.
                    if (!file.equals(ownershipMarker)) {
                        deleteOperation.delete(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exception)
                        throws IOException {
                    // Rethrowing stops the whole walk, so an unreadable entry is never silently
                    // skipped.
                    throw exception;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path directory, IOException exception)
                        throws IOException {
                    if (exception != null) {
                        throw exception;
                    }
                    // postVisitDirectory runs after all children, so when the root is reached the
                    // marker is its last entry, and removing it first lets the empty root be
                    // deleted.
                    if (directory.equals(target)) {
                        deleteOperation.delete(ownershipMarker);
                    }
                    deleteOperation.delete(directory);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException exception) {
            throw new WorldDeletionException(
                    "Managed Resource World directory could not be deleted completely: " + target,
                    exception);
        }
        // A delete step that returns normally without removing anything is caught here.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new WorldDeletionException(
                    "Managed Resource World directory still exists after recursive deletion: "
                            + target);
        }
    }

    /** Deletion step used for every file and directory removal. */
    @FunctionalInterface
    interface DeleteOperation {
        void delete(Path path) throws IOException;
    }
}
