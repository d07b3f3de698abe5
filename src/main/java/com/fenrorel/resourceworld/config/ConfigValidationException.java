package com.fenrorel.resourceworld.config;

/**
 * Unchecked. Raised for the first invalid or unsupported configuration value; the plugin catches it
 * at enable and at reload.
 */
public final class ConfigValidationException extends RuntimeException {
    public ConfigValidationException(String message) {
        super(message);
    }

    public ConfigValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
