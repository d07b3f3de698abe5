// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit;

public enum WorldType {
    NORMAL
}
