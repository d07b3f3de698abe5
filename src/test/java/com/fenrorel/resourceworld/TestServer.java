/*
 * Wraps a Server built on a temporary root folder and loads the plugin into it. The wrapper gives
 * tests helpers for joining players, running commands, advancing ticks and reading persisted
 * files. Config edits must be written before start, because the plugin reads them at load. State
 * reads go through a fresh repository on disk each time, so they still work after close.
 */
package com.fenrorel.resourceworld;

import com.fenrorel.resourceworld.persistence.AtomicFileStore;
import com.fenrorel.resourceworld.persistence.PluginState;
import com.fenrorel.resourceworld.persistence.StateRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.UnaryOperator;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/** Loads the plug-in into the stand-in server the way the console does, in a temporary root. */
public final class TestServer implements AutoCloseable {
    public final Path root;
    public final Server server;
    /**
     * Replaced on each load, so it always refers to the most recently loaded instance.
     */
    public DratariaResourceWorldPlugin plugin;

    public TestServer(Path root) {
        this.root = root;
        this.server = new Server(root);
    }

    public static TestServer start(Path root) {
        TestServer test = new TestServer(root);
        test.load();
        return test;
    }

    /** Writes the plug-in's config.yml before the start, edited from the shipped defaults. */
    public static void writeConfig(Path root, UnaryOperator<String> edit) {
        // The edit is applied to the default config.yml from the classpath. String.replace leaves
        // the text unchanged when the target is absent, so a mistyped edit silently has no effect.
        try (InputStream defaults = TestServer.class.getClassLoader().getResourceAsStream("config.yml")) {
            Path file = dataFolder(root).resolve("config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, edit.apply(new String(defaults.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static Path dataFolder(Path root) {
        return root.resolve("plugins/DratariaResourceWorld");
    }

    public static StateRepository stateRepository(Path root) {
        return new StateRepository(new AtomicFileStore(), dataFolder(root));
    }

    public DratariaResourceWorldPlugin load() {
        plugin = (DratariaResourceWorldPlugin) server.loadPlugin();
        return plugin;
    }

    /**
     * Two ticks after the join let any scheduled join handling run before the test continues.
     */
    public Player join(String name, boolean op) {
        Player player = server.join(name, op);
        tick(2);
        return player;
    }

    /** Runs a command line and a few ticks, and returns the messages the sender got meanwhile. */
    public List<String> run(CommandSender sender, String line) {
        // Players and the console keep separate message lists, so the list is chosen by sender
        // type.
        List<String> messages = sender instanceof Player player ? player.messages() : ((ConsoleCommandSender) sender).messages();
        int before = messages.size();
        server.dispatchCommand(sender, line);
        tick(3);
        // Only messages added after the command are returned. They are copied so that later
        // messages do not change the result.
        return List.copyOf(messages.subList(before, messages.size()));
    }

    public List<String> console(String line) {
        return run(server.getConsoleSender(), line);
    }

    public void tick(long ticks) {
        server.tick(ticks);
    }

    public World managedWorld() {
        // Returns null when the world is not loaded, which the startup failure test relies on.
        return server.getWorld(NamespacedKey.minecraft("resource"));
    }

    public PluginState state() {
        // Each call reads the primary state fresh from disk.
        return stateRepository(root).loadExisting("primary");
    }

    public Properties properties(String file) {
        Properties properties = new Properties();
        try {
            // A missing file surfaces as UncheckedIOException instead of an empty set of
            // properties.
            properties.load(new StringReader(Files.readString(dataFolder(root).resolve(file))));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return properties;
    }

    @Override
    public void close() {
        // Stopping disables the plugin, which persists the world as CLOSED.
        server.stop();
    }
}
