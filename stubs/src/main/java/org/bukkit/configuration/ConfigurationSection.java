// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    /** The value at a dotted path, else the default's; a nested section comes back as a section. */
    Object get(String path);

    ConfigurationSection getConfigurationSection(String path);

    /** The direct child keys; deep listing is not needed here. */
    Set<String> getKeys(boolean deep);

    boolean getBoolean(String path, boolean defaultValue);
}
