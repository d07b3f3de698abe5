// Stand-in for the Paper server API (no registry serves it here). It does the host's part and no
// more: keyed worlds in folders under <root>/world/dimensions, players, the scheduler, event
// dispatch, plugin.yml loading and command dispatch.
package org.bukkit;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final String SEED_FILE = "seed.txt";

    private final Path root;
    private final Logger logger = Logger.getLogger("Server");
    private final Map<NamespacedKey, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> onlinePlayers = new LinkedHashMap<>();
    private final Map<String, Player> knownPlayers = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler(logger);
    private final PluginManager pluginManager = new PluginManager(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    public Server(Path root) {
        this.root = root.toAbsolutePath().normalize();
        HandlerList.unregisterAll();
        createWorld(WorldCreator.ofKey(NamespacedKey.minecraft("overworld")));
        PlaceholderAPIPlugin placeholderApi = new PlaceholderAPIPlugin();
        placeholderApi.init(this, new PluginMeta(Map.of("name", "PlaceholderAPI", "version", "2.11.6")),
                this.root.resolve("plugins/PlaceholderAPI").toFile());
        pluginManager.enablePlugin(placeholderApi);
    }

    public Logger getLogger() {
        return logger;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Tasks run between ticks here, never while worlds tick. */
    public boolean isTickingWorlds() {
        // Paper returns true while its worlds are ticking.
        return false;
    }

    public World getWorld(NamespacedKey key) {
        return worlds.get(key);
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    /**
     * Registers the world of the key, or returns it when loaded. A folder that already holds a seed
     * file is loaded with that seed.
     */
    public World createWorld(WorldCreator creator) {
        World loaded = worlds.get(creator.key());
        if (loaded != null) {
            return loaded;
        }
        Path folder = root.resolve("world/dimensions").resolve(creator.key().getNamespace()).resolve(creator.key().getKey());
        Path seedFile = folder.resolve(SEED_FILE);
        try {
            long seed;
            if (Files.exists(seedFile)) {
                seed = Long.parseLong(Files.readString(seedFile).trim());
            } else {
                seed = creator.seed() != null ? creator.seed() : ThreadLocalRandom.current().nextLong();
                Files.createDirectories(folder);
                Files.writeString(seedFile, Long.toString(seed), StandardCharsets.UTF_8);
            }
            World world = new World(this, creator.key(), creator.environment(), folder, seed);
            worlds.put(creator.key(), world);
            return world;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Refused while players are in the world. */
    public boolean unloadWorld(World world, boolean save) {
        // The save flag is ignored and the overworld can be unloaded here; Bukkit refuses to
        // unload the overworld and saves the world first when save is true.
        if (worlds.get(world.getKey()) != world || !world.getPlayers().isEmpty()) {
            return false;
        }
        worlds.remove(world.getKey());
        return true;
    }

    public World primaryWorld() {
        return worlds.get(NamespacedKey.minecraft("overworld"));
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(onlinePlayers.values());
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Ops have every permission; others have the plugin.yml permissions whose default is true. */
    public boolean hasDefaultPermission(String permission, boolean op) {
        String value = permissionDefaults.getOrDefault(permission, "op");
        return op || value.equalsIgnoreCase("true");
    }

    /** Loads the plug-in named by the plugin.yml on the classpath, as Paper does, and enables it. */
    public JavaPlugin loadPlugin() {
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (stream == null) {
                throw new IllegalStateException("plugin.yml is not on the classpath.");
            }
            PluginMeta meta = new PluginMeta(new Yaml().load(stream));
            JavaPlugin plugin = (JavaPlugin) Class.forName(meta.getMainClass()).getDeclaredConstructor().newInstance();
            meta.getCommands().forEach(name -> commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, plugin)));
            permissionDefaults.putAll(meta.getPermissionDefaults());
            plugin.init(this, meta, root.resolve("plugins").resolve(meta.getName()).toFile());
            pluginManager.enablePlugin(plugin);
            return plugin;
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("The plug-in could not be loaded.", exception);
        }
    }

    /** Disables every plug-in, the newest first. */
    public void stop() {
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        plugins.forEach(pluginManager::disablePlugin);
    }

    public void tick(long ticks) {
        scheduler.advance(ticks);
    }

    public Player getPlayerExact(String name) {
        return onlinePlayers.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * A player who played before comes back to the world of the same key and the same position
     * when that world is loaded, else to the primary spawn.
     */
    public Player join(String name, boolean op) {
        String id = name.toLowerCase(Locale.ROOT);
        Player previous = knownPlayers.get(id);
        Location location = primaryWorld().getSpawnLocation();
        PersistentDataContainer data = new PersistentDataContainer();
        if (previous != null) {
            Location last = previous.getLocation();
            World world = getWorld(last.getWorld().getKey());
            if (world != null) {
                location = new Location(world, last.getX(), last.getY(), last.getZ(), last.getYaw(), last.getPitch());
            }
            data = previous.getPersistentDataContainer();
            op = op || previous.isOp();
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(this, name, uuid, op, location, data);
        knownPlayers.put(id, player);
        onlinePlayers.put(id, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        onlinePlayers.remove(player.getName().toLowerCase(Locale.ROOT));
        player.setOnline(false);
    }

    /** The client moves first; a cancelled move puts the player back. */
    public void move(Player player, Location to) {
        Location from = player.getLocation();
        player.moveTo(to);
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            player.moveTo(from);
        }
    }

    public void damage(Player player) {
        pluginManager.callEvent(new EntityDamageEvent(player));
    }

    public void portal(Player player, Location to) {
        PlayerPortalEvent event = new PlayerPortalEvent(player, player.getLocation(), to, PlayerTeleportEvent.TeleportCause.NETHER_PORTAL);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.moveTo(event.getTo());
        }
    }

    /** A bed sets the player's respawn point unless the event is cancelled. */
    public void bed(Player player) {
        PlayerSetSpawnEvent event = new PlayerSetSpawnEvent(player, PlayerSetSpawnEvent.Cause.BED, player.getLocation());
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.setRespawnLocation(event.getLocation());
        }
    }

    /** Respawns at the player's bed spawn, else at the spawn of the world the player is in. */
    public void respawn(Player player) {
        // Paper instead sends a player without a usable bed or anchor to the primary world's
        // spawn, not to the current world's.
        Location respawn = player.getRespawnLocation() != null ? player.getRespawnLocation() : player.getWorld().getSpawnLocation();
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, respawn);
        pluginManager.callEvent(event);
        player.moveTo(event.getRespawnLocation());
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        // A disabled plug-in's command reads as unknown here; Bukkit throws a CommandException for
        // it.
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        try {
            // A false result is returned as is; Bukkit would also send the command's usage message
            // when one is set.
            return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", exception);
            return false;
        }
    }

    /** Completes the last word of a command line; a trailing space starts a new, empty word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (words.length < 2 || command == null || command.getTabCompleter() == null || !command.getPlugin().isEnabled()) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
