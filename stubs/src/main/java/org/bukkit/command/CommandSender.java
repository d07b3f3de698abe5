// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);

    @Override
    void sendMessage(Component message);
}
