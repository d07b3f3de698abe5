package com.fenrorel.resourceworld.lifecycle;

/** Destructive deletion was refused before touching the filesystem. */
public final class WorldDeletionRefusedException extends RuntimeException {
    /**
     * Raised by the guard's checks.
     */
    public WorldDeletionRefusedException(String message) {
        super(message);
    }
}
