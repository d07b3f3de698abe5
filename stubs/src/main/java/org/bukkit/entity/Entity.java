// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit.entity;

import java.util.UUID;

public interface Entity {
    UUID getUniqueId();
}
