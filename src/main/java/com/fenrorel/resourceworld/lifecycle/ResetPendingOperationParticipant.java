/*
 * Single-method hook through which a participant drops its pending operations for a reset.
 */
package com.fenrorel.resourceworld.lifecycle;

@FunctionalInterface
public interface ResetPendingOperationParticipant {
    void cancelPendingForReset();
}
