// Stand-in for the Paper server API (no registry serves it here).
// Messages are printed as plain text with the receiver's name and kept for tests.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;

public class Player implements CommandSender, OfflinePlayer, Entity {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    private final PersistentDataContainer persistentData;
    private final List<String> messages = new ArrayList<>();
    private Location location;
    private Location respawnLocation;
    private boolean online = true;

    public Player(Server server, String name, UUID uniqueId, boolean op, Location location, PersistentDataContainer persistentData) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.op = op;
        this.location = location.clone();
        this.persistentData = persistentData;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOp() {
        return op;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Paper has no such setter, since a player goes offline only by disconnecting; here a test
     * flips the flag, and teleportAsync then completes false.
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    @Override
    public boolean hasPermission(String permission) {
        // The answer comes only from the server's defaults for the op flag; Bukkit also consults
        // permission attachments, which this stub lacks.
        return server.hasDefaultPermission(permission, op);
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        System.out.println("[to " + name + "] " + text);
    }

    public List<String> messages() {
        return messages;
    }

    /**
     * Fires PlayerTeleportEvent; a cancelled teleport completes false. Otherwise the player moves
     * now and the future completes true on the next tick.
     */
    public CompletableFuture<Boolean> teleportAsync(Location destination, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (!online || event.isCancelled()) {
            return CompletableFuture.completedFuture(false);
        }
        moveTo(event.getTo());
        CompletableFuture<Boolean> arrival = new CompletableFuture<>();
        server.getScheduler().runTask(null, () -> arrival.complete(true));
        return arrival;
    }

    /** Places the player, firing PlayerChangedWorldEvent when the world changes. */
    public void moveTo(Location destination) {
        World from = location.getWorld();
        location = destination.clone();
        if (from != destination.getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        }
    }

    public Location getRespawnLocation() {
        return respawnLocation == null ? null : respawnLocation.clone();
    }

    public void setRespawnLocation(Location location) {
        respawnLocation = location == null ? null : location.clone();
    }
}
