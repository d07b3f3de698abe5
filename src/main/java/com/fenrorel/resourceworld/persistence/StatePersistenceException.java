package com.fenrorel.resourceworld.persistence;

/**
 * Unchecked. Durable state could not be read, parsed or written safely.
 */
public final class StatePersistenceException extends RuntimeException {
    public StatePersistenceException(final String message) {
        super(message);
    }

    public StatePersistenceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
