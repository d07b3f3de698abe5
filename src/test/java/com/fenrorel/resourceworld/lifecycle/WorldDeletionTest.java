/*
 * Tests deletion of a managed world folder. WorldDeletionGuard checks the reset stage, whether the
 * world is loaded, protected names, the generation and the ownership marker before it issues an
 * ApprovedDeletion. WorldDeletionService then deletes the approved folder. Setup builds a folder
 * under the primary world at dimensions/minecraft/resource, with one region file and a
 * generation-3 marker. The marker is written through the same store the guard reads.
 */
package com.fenrorel.resourceworld.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.resourceworld.persistence.AtomicFileStore;
import com.fenrorel.resourceworld.world.ManagedWorldDescriptor;
import com.fenrorel.resourceworld.world.WorldOwnershipMarker;
import com.fenrorel.resourceworld.world.WorldOwnershipMarkerStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldDeletionTest {
    private static final UUID TOKEN = UUID.randomUUID();
    private static final Set<String> PROTECTED = Set.of("overworld", "the_nether", "the_end");

    @TempDir
    Path root;
    Path primary;
    Path folder;
    final WorldOwnershipMarkerStore markers = new WorldOwnershipMarkerStore(new AtomicFileStore());
    final WorldDeletionGuard guard = new WorldDeletionGuard(markers);

    @BeforeEach
    void createManagedFolder() throws IOException {
        primary = root.resolve("world");
        folder = Files.createDirectories(primary.resolve("dimensions/minecraft/resource/region"));
        // createDirectories returns the region path, so the parent is the resource folder the
        // marker and guard work on.
        folder = folder.getParent();
        Files.writeString(folder.resolve("region/r.0.0.mca"), "data");
        markers.save(folder, new WorldOwnershipMarker("primary", TOKEN, "resource", 3L));
    }

    private ManagedWorldDescriptor descriptor(String name, long generation) {
        // The folder is derived from the name, so changing the name also changes the folder the
        // guard inspects.
        return new ManagedWorldDescriptor("primary", TOKEN, name, "NORMAL", generation,
                primary.resolve("dimensions/minecraft").resolve(name), 4000, 0, 0, ResourceWorldState.RESETTING);
    }

    private String refusal(ManagedWorldDescriptor descriptor, boolean loaded, ResetStage stage) {
        return assertThrows(WorldDeletionRefusedException.class,
                () -> guard.validate(primary, descriptor, loaded, stage, PROTECTED)).getMessage();
    }

    @Test
    void theGuardRefusesAnythingButTheExactUnloadedOwnedGeneration() {
        // Deletion is allowed only at the DELETING stage.
        assertTrue(refusal(descriptor("resource", 3L), false, ResetStage.UNLOADING).contains("DELETING"));
        assertTrue(refusal(descriptor("resource", 3L), true, ResetStage.DELETING).contains("still loaded"));
        assertTrue(refusal(descriptor("the_end", 3L), false, ResetStage.DELETING).contains("protected"));
        // A descriptor at generation 2 does not match the generation-3 marker on disk.
        assertTrue(refusal(descriptor("resource", 2L), false, ResetStage.DELETING).contains("does not match"));
        // A name with no folder or marker on disk is refused.
        assertTrue(refusal(descriptor("mining", 3L), false, ResetStage.DELETING).contains("keyed-storage"));
        // An approval carries the absolute form of the folder path.
        assertEquals(folder.toAbsolutePath(), guard.validate(primary, descriptor("resource", 3L), false, ResetStage.DELETING, PROTECTED).path());
    }

    @Test
    void deletionRemovesTheMarkerLastSoAFailedWalkKeepsIt() {
        WorldDeletionGuard.ApprovedDeletion approval = guard.validate(primary, descriptor("resource", 3L), false, ResetStage.DELETING, PROTECTED);
        // The injected deleter fails only on the path whose last element is "region", the
        // directory; the .mca file is deleted normally.
        WorldDeletionService failing = new WorldDeletionService(path -> {
            if (path.endsWith("region")) {
                throw new IOException("busy");
            }
            Files.delete(path);
        });
        assertThrows(WorldDeletionException.class, () -> failing.delete(approval));
        // The failed walk leaves the ownership marker in place, so the folder can still be
        // recognised as owned.
        assertTrue(markers.load(folder).isPresent());
        // The same approval is reused with the default deleter, which removes the whole folder,
        // marker included.
        new WorldDeletionService().delete(approval);
        assertFalse(Files.exists(folder));
    }
}
