package com.fenrorel.resourceworld.lifecycle;

/**
 * Thrown when a caller requires an open world but the manager is not in a compatible lifecycle
 * state.
 */
public final class ResourceWorldUnavailableException extends RuntimeException {
    /**
     * The manager's state at refusal, letting callers tell, for example, CLOSED from FAILED.
     */
    private final ResourceWorldState state;

    public ResourceWorldUnavailableException(ResourceWorldState state, String message) {
        super(message);
        this.state = state;
    }

    public ResourceWorldState state() { return state; }
}
