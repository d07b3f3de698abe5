/*
 * Pushes the configured border and gamerules onto a loaded world. The border is range-checked
 * against the world border's own limits before it is changed. Each configured gamerule key is then
 * looked up in the gamerule registry, and its text value is parsed as the rule's boolean or
 * integer type.
 */
package com.fenrorel.resourceworld.world;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;

import java.util.Locale;
import java.util.Map;

import org.bukkit.GameRule;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.WorldBorder;

/** Applies the world profile using Paper 26.2's registry-backed gamerule API. */
public final class WorldProfileApplier {
    public void apply(World world, ResourceWorldSettings settings) {
        WorldBorder border = world.getWorldBorder();
        // Validation runs before both setters, so an out-of-range border leaves the existing
        // border untouched.
        validateBorderAgainstPaper(border, settings.border());
        border.setCenter(settings.border().centerX(), settings.border().centerZ());
        border.setSize(settings.border().size());

        // Rules are set one at a time, so a failure on one entry throws after earlier entries in
        // the iteration have already been applied.
        for (Map.Entry<String, String> entry : settings.gamerules().entrySet()) {
            applyGameRule(world, entry.getKey(), entry.getValue());
        }
    }

    private static void validateBorderAgainstPaper(WorldBorder border, ResourceWorldSettings.BorderSettings settings) {
        double maxCenter = border.getMaxCenterCoordinate();
        if (Math.abs(settings.centerX()) > maxCenter || Math.abs(settings.centerZ()) > maxCenter) {
            throw new WorldBootstrapException("Configured Resource World border center exceeds Paper's maximum center coordinate of " + maxCenter + '.');
        }
        double maxSize = border.getMaxSize();
        // Sizes below 1 are refused as well as those above the limit, so for example 0.5 and
        // maxSize plus 1 both throw.
        if (settings.size() < 1.0D || settings.size() > maxSize) {
            throw new WorldBootstrapException("Configured Resource World border size must be between 1 and Paper's maximum of " + maxSize + '.');
        }
    }

    private static void applyGameRule(World world, String configuredKey, String configuredValue) {
        // Trimming and lowercasing turn " KeepInventory " into keepinventory. A key with no
        // namespace resolves to minecraft, and fromString returns null for text it cannot parse.
        NamespacedKey key = NamespacedKey.fromString(configuredKey.trim().toLowerCase(Locale.ROOT));
        if (key == null) {
            throw new WorldBootstrapException("Invalid gamerule key in Resource World profile: " + configuredKey);
        }
        GameRule<?> rule = Registry.GAME_RULE.get(key);
        if (rule == null) {
            throw new WorldBootstrapException("Unknown Paper 26.2 gamerule registry key in Resource World profile: " + key);
        }

        // Only boolean and integer rules are handled; any other value type throws.
        if (rule.getType() == Boolean.class) {
            String normalized = configuredValue.trim().toLowerCase(Locale.ROOT);
            // Matching only the literal words true and false matters because Boolean.parseBoolean
            // would turn any other text, such as yes, into false.
            if (!normalized.equals("true") && !normalized.equals("false")) {
                throw new WorldBootstrapException("Gamerule '" + key + "' requires true or false, not '" + configuredValue + "'.");
            }
            setBooleanRule(world, rule, Boolean.parseBoolean(normalized));
        } else if (rule.getType() == Integer.class) {
            try {
                // Whitespace is trimmed, so " 3 " gives 3, while 3.5 or out-of-range digits throw
                // NumberFormatException and are reported.
                setIntegerRule(world, rule, Integer.parseInt(configuredValue.trim()));
            } catch (NumberFormatException exception) {
                throw new WorldBootstrapException("Gamerule '" + key + "' requires a whole number, not '" + configuredValue + "'.", exception);
            }
        } else {
            throw new WorldBootstrapException("Unsupported gamerule value type for '" + key + "': " + rule.getType().getName());
        }
    }

    /**
     * The unchecked cast is covered by the getType check in applyGameRule. A false return from
     * setGameRule means the world rejected the value.
     */
    private static void setBooleanRule(World world, GameRule<?> rule, Boolean value) {
        @SuppressWarnings("unchecked")
        GameRule<Boolean> typed = (GameRule<Boolean>) rule;
        if (!world.setGameRule(typed, value)) {
            throw new WorldBootstrapException("Paper rejected gamerule update for '" + rule.getKey() + "'.");
        }
    }

    private static void setIntegerRule(World world, GameRule<?> rule, Integer value) {
        @SuppressWarnings("unchecked")
        GameRule<Integer> typed = (GameRule<Integer>) rule;
        if (!world.setGameRule(typed, value)) {
            throw new WorldBootstrapException("Paper rejected gamerule update for '" + rule.getKey() + "'.");
        }
    }
}
