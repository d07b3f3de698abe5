package com.fenrorel.resourceworld.persistence;

import java.util.Objects;

/**
 * A persisted position. The world is named by its key value only.
 */
public record StoredLocation(
        String worldName,
        double x,
        double y,
        double z,
        float yaw,
        float pitch
) {
    public StoredLocation {
        Objects.requireNonNull(worldName, "worldName");
    }
}
