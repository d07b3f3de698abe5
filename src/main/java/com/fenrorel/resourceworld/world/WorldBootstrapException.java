/*
 * Unchecked exception used for bootstrap and replacement refusals; the two-argument form keeps an
 * underlying cause.
 */
package com.fenrorel.resourceworld.world;

public final class WorldBootstrapException extends RuntimeException {
    public WorldBootstrapException(String message) {
        super(message);
    }

    public WorldBootstrapException(String message, Throwable cause) {
        super(message, cause);
    }
}
