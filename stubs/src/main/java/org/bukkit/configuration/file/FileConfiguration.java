// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.Yaml;

/** A YAML file's values, with another configuration as the defaults for absent paths. */
public class FileConfiguration extends MemorySection implements Configuration {
    private final Configuration defaults;

    public FileConfiguration(Map<?, ?> values, Configuration defaults) {
        super(values, defaults);
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    public static Map<?, ?> readYaml(InputStream stream) {
        return stream == null ? Map.of() : new Yaml().load(stream);
    }

    public static Map<?, ?> readYaml(Path file) {
        if (!Files.exists(file)) {
            return Map.of();
        }
        try (InputStream stream = Files.newInputStream(file)) {
            return readYaml(stream);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
