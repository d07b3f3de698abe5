// Stand-in for the Paper server API (no registry serves it here).
package io.papermc.paper.plugin.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** What plugin.yml declares: name, version, main class, commands and permission defaults. */
public final class PluginMeta {
    private final Map<?, ?> values;

    public PluginMeta(Map<?, ?> values) {
        this.values = values;
    }

    public String getName() {
        return String.valueOf(values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public String getMainClass() {
        return String.valueOf(values.get("main"));
    }

    public Set<String> getCommands() {
        Map<?, ?> commands = values.get("commands") instanceof Map<?, ?> map ? map : Map.of();
        return commands.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
    }

    /** Each permission's "default" value as written: true, false or op. */
    public Map<String, String> getPermissionDefaults() {
        Map<String, String> defaults = new LinkedHashMap<>();
        if (values.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((name, declaration) -> defaults.put(String.valueOf(name),
                    declaration instanceof Map<?, ?> map ? String.valueOf(map.get("default")) : "op"));
        }
        return defaults;
    }
}
