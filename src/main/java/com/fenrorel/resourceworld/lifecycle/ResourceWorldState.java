package com.fenrorel.resourceworld.lifecycle;

/** Lifecycle state exposed by the Resource World manager. */
public enum ResourceWorldState { CLOSED, OPEN, WARNING, LOCKED, RESETTING, FAILED }
