// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** The host's part: what Paper hands a plug-in before enabling it. */
    public final void init(Server server, PluginMeta meta, File dataFolder) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(meta.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    public final Server getServer() {
        return server;
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads the data folder's config.yml, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // Defaults are always attached, empty when the jar has no config.yml, where Bukkit
            // leaves getDefaults null; malformed YAML throws from SnakeYAML here, where Bukkit
            // logs it and loads an empty configuration.
            config = new FileConfiguration(FileConfiguration.readYaml(configFile()),
                    new FileConfiguration(FileConfiguration.readYaml(defaults), null));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Copies the jar's config.yml into the data folder when it is absent there. */
    public void saveDefaultConfig() {
        Path file = configFile();
        if (Files.exists(file)) {
            return;
        }
        try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(file.getParent());
            // Without a config.yml in the jar the stream is null and Files.copy throws
            // NullPointerException, where Bukkit's saveDefaultConfig throws
            // IllegalArgumentException.
            Files.copy(defaults, file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private Path configFile() {
        return dataFolder.toPath().resolve("config.yml");
    }
}
