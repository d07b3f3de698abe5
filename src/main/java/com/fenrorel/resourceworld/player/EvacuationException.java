/*
 * An unchecked exception for evacuation failures, carrying a message and optionally the underlying
 * cause.
 */
package com.fenrorel.resourceworld.player;

public final class EvacuationException extends RuntimeException {

    public EvacuationException(final String message) {
        super(message);
    }

    public EvacuationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
