// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
}
