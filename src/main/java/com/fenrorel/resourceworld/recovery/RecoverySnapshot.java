package com.fenrorel.resourceworld.recovery;

import com.fenrorel.resourceworld.world.WorldOwnershipMarker;

import java.util.Objects;
import java.util.Optional;

/**
 * Observed state of the managed world folder and its ownership marker, used for recovery planning.
 */
public record RecoverySnapshot(
        boolean folderExists,
        boolean realDirectory,
        boolean symbolicLink,
        boolean worldLoaded,
        Optional<WorldOwnershipMarker> ownershipMarker) {

    public RecoverySnapshot {
        // An absent marker must be Optional.empty(), never null, because the planner calls orElse
        // on it.
        ownershipMarker = Objects.requireNonNull(ownershipMarker, "ownershipMarker");
    }

    /**
     * Nothing on disk and nothing loaded. During DELETING or CREATING this yields
     * CREATE_REPLACEMENT when the active generation is the previous one.
     */
    public static RecoverySnapshot missing() {
        return new RecoverySnapshot(false, false, false, false, Optional.empty());
    }
}
