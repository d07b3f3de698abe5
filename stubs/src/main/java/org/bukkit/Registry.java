// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit;

public interface Registry<T> {
    Registry<GameRule<?>> GAME_RULE = GameRule::byKey;

    /** Null when no entry has the key. */
    T get(NamespacedKey key);
}
