// Stand-in for the Paper server's console (no registry serves Paper here). It does the host's
// part and no more: creates the stand-in server in run/ (or the folder given as the argument),
// loads the plug-in from plugin.yml, and runs lines from standard input on the server thread,
// 20 ticks a second. The README lists the lines.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Besides sending a line to the console sender as a command, as the Paper console does, this one
 * takes its own player and world lines, handled in run.
 */
public final class Console {
    private final Server server;

    private Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws InterruptedException {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new StreamHandler(System.out, new java.util.logging.Formatter() {
            @Override
            public String format(LogRecord record) {
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                return "[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + formatMessage(record) + thrown + System.lineSeparator();
            }
        }) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        });

        Server server = new Server(Path.of(args.length > 0 ? args[0] : "run"));
        server.loadPlugin();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // Standard input closed.
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        Console console = new Console(server);
        while (true) {
            // Each pass waits up to 50 ms and then runs one tick, but a line that arrives ends the
            // wait early, so ticks can come faster than a real server's steady 50 ms; with no
            // input, each tick waits the full 50 ms.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && !line.isBlank()) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    return;
                }
                try {
                    console.run(line.stripLeading());
                } catch (RuntimeException exception) {
                    System.out.println("Could not run '" + line.trim() + "': " + exception.getMessage());
                }
            }
            server.tick(1);
        }
    }

    private void run(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> server.quit(player(words[1]));
            case "as" -> server.dispatchCommand(player(words[1]), rest(line, 2));
            case "tab" -> System.out.println(server.tabComplete(player(words[1]), rest(line, 2)));
            case "move" -> server.move(player(words[1]), at(player(words[1]).getWorld(), words, 2));
            case "damage" -> server.damage(player(words[1]));
            case "tp" -> player(words[1]).teleportAsync(at(world(words[2]), words, 3), PlayerTeleportEvent.TeleportCause.PLUGIN);
            case "portal" -> server.portal(player(words[1]), at(world(words[2]), words, 3));
            case "bed" -> server.bed(player(words[1]));
            case "respawn" -> server.respawn(player(words[1]));
            case "where" -> System.out.println(words[1] + " is in " + player(words[1]).getLocation());
            case "papi" -> System.out.println(PlaceholderAPI.setPlaceholders(player(words[1]), rest(line, 2)));
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    private World world(String name) {
        NamespacedKey key = NamespacedKey.fromString(name);
        World world = key == null ? null : server.getWorld(key);
        if (world == null) {
            throw new IllegalArgumentException("no world named " + name + " is loaded");
        }
        return world;
    }

    private static Location at(World world, String[] words, int from) {
        return new Location(world, Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }

    /** The line after its first words, keeping a trailing space for tab completion. */
    private static String rest(String line, int skip) {
        String rest = line;
        for (int index = 0; index < skip; index++) {
            rest = rest.substring(rest.indexOf(' ') + 1).stripLeading();
        }
        return rest;
    }
}
