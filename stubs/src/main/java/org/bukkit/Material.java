// Stand-in for the Paper server API (no registry serves it here): the materials the plug-in, the
// stand-in terrain and config.yml name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false, false),
    STONE(true, false),
    GRASS_BLOCK(true, false),
    BEDROCK(true, false),
    GLASS(true, false),
    WATER(false, true),
    LAVA(false, true),
    CACTUS(true, false),
    MAGMA_BLOCK(true, false),
    CAMPFIRE(true, false),
    SOUL_CAMPFIRE(true, false),
    FIRE(false, false),
    SOUL_FIRE(false, false),
    POWDER_SNOW(false, false),
    SWEET_BERRY_BUSH(false, false),
    WITHER_ROSE(false, false);

    private final boolean solid;
    private final boolean liquid;

    Material(boolean solid, boolean liquid) {
        this.solid = solid;
        this.liquid = liquid;
    }

    public boolean isBlock() {
        return true;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isLiquid() {
        return liquid;
    }

    /** Accepts "stone", "STONE" and "minecraft:stone"; null for an unknown name. */
    public static Material matchMaterial(String name) {
        String normalized = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
