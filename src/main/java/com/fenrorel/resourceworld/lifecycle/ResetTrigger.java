/*
 * Source that started a reset: the schedule or an administrator.
 */
package com.fenrorel.resourceworld.lifecycle;

public enum ResetTrigger {
    SCHEDULED,
    ADMIN
}
