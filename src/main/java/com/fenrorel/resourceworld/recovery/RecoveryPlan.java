/*
 * The outcomes RecoveryPlanner can choose when resuming an interrupted reset transaction.
 */
package com.fenrorel.resourceworld.recovery;

public enum RecoveryPlan {
    ROLLBACK_TO_PREVIOUS_GENERATION,
    RESUME_DELETION,
    CREATE_REPLACEMENT,
    RESUME_CANDIDATE_PREPARATION,
    FINALIZE_COMMITTED_GENERATION,
    FAIL_CLOSED
}
