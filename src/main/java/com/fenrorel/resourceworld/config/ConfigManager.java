/*
 * Builds a settings snapshot on demand: load reads the plugin's current configuration, resolves
 * the server's protected world names, and passes both to the settings parser along with the JVM
 * default time zone. Any runtime failure while resolving protected names is rethrown as a
 * configuration validation error that keeps the cause.
 */
package com.fenrorel.resourceworld.config;

import com.fenrorel.resourceworld.world.ProtectedWorldNames;

import java.time.ZoneId;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads and validates configuration without mutating the server's default config file.
 */
public final class ConfigManager {

    private final JavaPlugin plugin;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public ResourceWorldSettings load() {
        return ResourceWorldSettingsParser.parse(
                plugin.getConfig(),
                determineProtectedWorldNames(),
                ZoneId.systemDefault());
    }

    private Set<String> determineProtectedWorldNames() {
        try {
            return ProtectedWorldNames.resolve(plugin.getServer());
        } catch (RuntimeException exception) {
            throw new ConfigValidationException(
                    "Cannot determine Paper's primary/protected world identities; Resource World management will not start.",
                    exception);
        }
    }
}
