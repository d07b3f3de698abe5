// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    Configuration getDefaults();
}
