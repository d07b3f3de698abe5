// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getY() {
        return y;
    }

    public Material getType() {
        return world.typeAt(x, y, z);
    }

    /** Physics are not simulated, so the flag changes nothing. */
    public void setType(Material type, boolean applyPhysics) {
        world.setTypeAt(x, y, z, type);
    }

    public boolean isSolid() {
        return getType().isSolid();
    }

    public boolean isLiquid() {
        return getType().isLiquid();
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }
}
