// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit.configuration;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    private final Map<?, ?> values;
    private final ConfigurationSection defaults;

    public MemorySection(Map<?, ?> values, ConfigurationSection defaults) {
        this.values = values == null ? Map.of() : values;
        this.defaults = defaults;
    }

    @Override
    public Object get(String path) {
        Object value = values;
        // An empty path is looked up as a key here, while Bukkit's MemorySection returns the
        // section itself for it.
        for (String part : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(part) : null;
        }
        if (value instanceof Map<?, ?> map) {
            return new MemorySection(map, defaults == null ? null : defaults.getConfigurationSection(path));
        }
        return value != null || defaults == null ? value : defaults.get(path);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }

    @Override
    public boolean getBoolean(String path, boolean defaultValue) {
        return get(path) instanceof Boolean value ? value : defaultValue;
    }
}
