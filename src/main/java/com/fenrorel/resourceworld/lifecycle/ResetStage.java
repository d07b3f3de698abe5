/*
 * Stages a reset can report, from NONE through terminal COMPLETE or FAILED.
 */
package com.fenrorel.resourceworld.lifecycle;

public enum ResetStage {
    NONE,
    WARNING,
    LOCKING,
    EVACUATING,
    UNLOADING,
    DELETING,
    CREATING,
    APPLYING_PROFILE,
    VALIDATING,
    COMMITTING_GENERATION,
    OPENING,
    COMPLETE,
    FAILED
}
