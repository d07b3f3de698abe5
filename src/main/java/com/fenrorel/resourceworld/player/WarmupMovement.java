/*
 * Decides whether a player has moved during a teleport warmup: a change of world, or a
 * straight-line distance of 0.05 blocks or more from the origin, counts as moving. Rotation is
 * ignored.
 */
package com.fenrorel.resourceworld.player;

import java.util.Objects;

import org.bukkit.Location;

/**
 * Movement checks for teleport warmups.
 */
public final class WarmupMovement {

    private static final double POSITION_TOLERANCE = 0.05D;
    private static final double POSITION_TOLERANCE_SQUARED = POSITION_TOLERANCE * POSITION_TOLERANCE;

    private WarmupMovement() {
    }

    public static boolean movedBeyondTolerance(Location origin, Location current) {
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(current, "current");
        // Worlds are compared by reference, so any change of world counts as movement whatever the
        // coordinates.
        if (origin.getWorld() != current.getWorld()) {
            return true;
        }
        double dx = current.getX() - origin.getX();
        double dy = current.getY() - origin.getY();
        double dz = current.getZ() - origin.getZ();
        // Comparing squared distances avoids a square root; the threshold is 0.0025, and a move of
        // exactly 0.05 blocks counts as moved.
        return dx * dx + dy * dy + dz * dz >= POSITION_TOLERANCE_SQUARED;
    }
}
