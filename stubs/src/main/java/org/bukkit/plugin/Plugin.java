// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
