// Stand-in for the Paper server API (no registry serves it here): a square border.
package org.bukkit;

public final class WorldBorder {
    private static final double MAX_SIZE = 59_999_968.0D;

    private final World world;
    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    WorldBorder(World world) {
        this.world = world;
    }

    public double getMaxSize() {
        return MAX_SIZE;
    }

    public double getMaxCenterCoordinate() {
        return 29_999_984.0D;
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public Location getCenter() {
        return new Location(world, centerX, 0, centerZ);
    }

    /**
     * Any value is stored here, while Paper's setSize rejects a size below 1 or above getMaxSize.
     */
    public void setSize(double size) {
        this.size = size;
    }

    public double getSize() {
        return size;
    }

    public boolean isInside(Location location) {
        double half = size / 2.0D;
        return location.getWorld() == world
                && location.getX() >= centerX - half && location.getX() < centerX + half
                && location.getZ() >= centerZ - half && location.getZ() < centerZ + half;
    }
}
