// Stand-in for PlaceholderAPI (no registry serves it here).
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in named PlaceholderAPI; disabling it drops every registered expansion. */
public final class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }
}
