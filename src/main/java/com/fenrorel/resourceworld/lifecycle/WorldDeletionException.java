/*
 * Unchecked exception reporting a failed filesystem deletion during a reset, with an optional
 * underlying cause.
 */
package com.fenrorel.resourceworld.lifecycle;

/** Filesystem deletion failure during a reset. */
public final class WorldDeletionException extends RuntimeException {
    public WorldDeletionException(String message) {
        super(message);
    }

    public WorldDeletionException(String message, Throwable cause) {
        super(message, cause);
    }
}
