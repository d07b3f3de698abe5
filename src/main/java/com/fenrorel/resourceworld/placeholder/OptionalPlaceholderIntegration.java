/*
 * Connects this plugin's placeholder values to PlaceholderAPI only while PlaceholderAPI is
 * enabled, so the host plugin still runs when it is absent. start builds the integration,
 * subscribes it to plugin enable and disable events, and makes a first registration attempt. Later
 * PlaceholderAPI enable events retry the registration, and disable events tear it down.
 * Registration and teardown share the registered flag and the unregister hook, which holds either
 * the live expansion's close or a no-op. The returned Runnable is the shutdown handle: running it
 * disconnects and removes the event subscriptions.
 */
package com.fenrorel.resourceworld.placeholder;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

public final class OptionalPlaceholderIntegration implements Listener, Runnable {

    private final JavaPlugin plugin;
    /**
     * Produces the placeholder values for a player; it is called with null to get the values that
     * do not depend on a player.
     */
    private final Function<@Nullable Player, Map<String, String>> values;
    /**
     * Values keyed by player id, published for players whether or not they are online.
     */
    private final Supplier<Map<UUID, Map<String, String>>> offlineValues;
    private final String identifier;
    private final Set<String> keys;
    /**
     * Closes the current expansion. It is a no-op until a registration succeeds, and it becomes
     * one again after disconnect.
     */
    private Runnable unregister = () -> {};
    /**
     * Prevents a second registration of the same namespace when enable events repeat.
     */
    private boolean registered;

    private OptionalPlaceholderIntegration(
            final JavaPlugin plugin,
            final Function<@Nullable Player, Map<String, String>> values,
            final String identifier,
            final Set<String> keys,
            final Supplier<Map<UUID, Map<String, String>>> offlineValues
    ) {
        this.plugin = plugin;
        this.values = values;
        this.identifier = identifier;
        this.keys = keys;
        this.offlineValues = offlineValues;
    }

    public static Runnable start(
            final JavaPlugin plugin,
            final Function<@Nullable Player, Map<String, String>> values,
            final String identifier,
            final Set<String> keys
    ) {
        // Map::of supplies no offline values, so only global values and online players' values are
        // published.
        return start(plugin, values, identifier, keys, Map::of);
    }

    public static Runnable start(
            final JavaPlugin plugin,
            final Function<@Nullable Player, Map<String, String>> values,
            final String identifier,
            final Set<String> keys,
            final Supplier<Map<UUID, Map<String, String>>> offlineValues
    ) {
        final OptionalPlaceholderIntegration integration = new OptionalPlaceholderIntegration(
            plugin,
            values,
            identifier,
            keys,
            offlineValues);
        // The listener is registered before the first attempt, so a PlaceholderAPI that enables
        // later still triggers registration.
        plugin.getServer().getPluginManager().registerEvents(integration, plugin);
        integration.registerIfAvailable();
        return integration;
    }

    @EventHandler
    public void onEnable(final PluginEnableEvent event) {
        if (event.getPlugin().getName().equals("PlaceholderAPI")) {
            registerIfAvailable();
        }
    }

    @EventHandler
    public void onDisable(final PluginDisableEvent event) {
        if (event.getPlugin().getName().equals("PlaceholderAPI")) {
            disconnect();
        }
    }

    private void registerIfAvailable() {
        // Skips when already registered, when the host plugin is disabled, when the
        // integrations.placeholderapi.enabled setting is false (default true), or when
        // PlaceholderAPI is not enabled.
        if (registered || !plugin.isEnabled()
            || !plugin.getConfig().getBoolean("integrations.placeholderapi.enabled", true)
            || !plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return;
        }
        // LinkageError is caught as well because building the expansion loads PlaceholderAPI
        // classes; if those cannot be linked, this handler turns the failure into a warning
        // instead of a crash.
        try {
            final PluginPlaceholderExpansion expansion = new PluginPlaceholderExpansion(
                plugin,
                values,
                identifier,
                keys,
                offlineValues);
            if (!expansion.register()) {
                plugin.getLogger().warning("PlaceholderAPI namespace could not register: " + identifier);
                return;
            }
            // The close hook and the flag are set before start, so if start throws, the handler
            // below can still close the already registered expansion.
            unregister = expansion::close;
            registered = true;
            expansion.start();
            plugin.getLogger().info("PlaceholderAPI expansion registered: " + identifier);
        } catch (final RuntimeException | LinkageError failure) {
            // Resets to the unregistered state so that a later PlaceholderAPI enable event can try
            // again.
            disconnect();
            plugin.getLogger().warning("Optional PlaceholderAPI integration unavailable: "
                + failure.getClass().getSimpleName());
        }
    }

    /**
     * Runs the stored close hook, then always resets the hook and the flag, even when the hook
     * throws.
     */
    private void disconnect() {
        try {
            unregister.run();
        } catch (final RuntimeException | LinkageError ignored) {
            // Unregistering is best effort.
        }
        unregister = () -> {};
        registered = false;
    }

    @Override
    public void run() {
        disconnect();
        // Removing the listener keeps a later PlaceholderAPI enable event from registering again
        // after shutdown.
        HandlerList.unregisterAll(this);
    }
}
