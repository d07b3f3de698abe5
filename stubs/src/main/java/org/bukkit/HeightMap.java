// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit;

public enum HeightMap {
    /** Highest block that is solid or a liquid (there are no leaves in the stand-in terrain). */
    MOTION_BLOCKING_NO_LEAVES,
    /** Highest block that is not air. */
    WORLD_SURFACE
}
