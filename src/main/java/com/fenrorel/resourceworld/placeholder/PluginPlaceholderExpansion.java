/*
 * Answers PlaceholderAPI requests from a cached PlaceholderSnapshot instead of computing values
 * per request. start fills the snapshot once, then schedules refresh on the server scheduler after
 * 1 tick and every 100 ticks after that. onRequest only reads the snapshot. close cancels that
 * task, empties the snapshot and unregisters the expansion.
 */
package com.fenrorel.resourceworld.placeholder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PluginPlaceholderExpansion extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final Function<@Nullable Player, Map<String, String>> values;
    private final Supplier<Map<UUID, Map<String, String>>> offlineValues;
    private final String identifier;
    private final PlaceholderSnapshot snapshot;
    /**
     * The repeating refresh task; it is null before start and after close.
     */
    private BukkitTask task;
    /**
     * Keeps consecutive failed refreshes to one warning; the next successful refresh resets it.
     */
    private boolean warned;

    public PluginPlaceholderExpansion(
            final JavaPlugin plugin,
            final Function<@Nullable Player, Map<String, String>> values,
            final String identifier,
            final Set<String> keys,
            final Supplier<Map<UUID, Map<String, String>>> offlineValues
    ) {
        this.plugin = plugin;
        this.values = values;
        this.identifier = identifier;
        this.snapshot = new PlaceholderSnapshot(keys);
        this.offlineValues = offlineValues;
    }

    @Override
    public @NotNull String getIdentifier() {
        return identifier;
    }

    @Override
    public @NotNull String getAuthor() {
        return "Example Studio";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true asks PlaceholderAPI to keep this expansion registered across its own
        // reloads.
        return true;
    }

    public void start() {
        refresh();
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::refresh, 1L, 100L);
    }

    private void refresh() {
        try {
            final Map<String, String> global = Map.copyOf(values.apply(null));
            final Map<UUID, Map<String, String>> players = new HashMap<>();
            // Offline values are put in first, so an online player's fresh values below replace
            // them.
            offlineValues.get().forEach((id, data) -> players.put(id, Map.copyOf(data)));
            for (final Player player : plugin.getServer().getOnlinePlayers()) {
                try {
                    // If one player's values throw, that player keeps any offline entry and the
                    // rest of the refresh continues.
                    players.put(player.getUniqueId(), Map.copyOf(values.apply(player)));
                } catch (final RuntimeException ignored) {
                    // Fall back to any offline values for this player.
                }
            }
            snapshot.replace(global, players);
            warned = false;
        } catch (final RuntimeException failure) {
            // A failure outside the per-player loop empties the snapshot, so stale values stop
            // being served; known keys then resolve to "".
            snapshot.clear();
            if (!warned) {
                plugin.getLogger().warning("Placeholder snapshot unavailable: " + identifier);
            }
            warned = true;
        }
    }

    @Override
    public @Nullable String onRequest(final @Nullable OfflinePlayer player, final @NotNull String params) {
        return snapshot.lookup(player == null ? null : player.getUniqueId(), params);
    }

    public void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        snapshot.clear();
        unregister();
    }
}
