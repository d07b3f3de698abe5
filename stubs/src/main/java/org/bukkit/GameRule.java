// Stand-in for the Paper server API (no registry serves it here): a few real rules by registry key.
package org.bukkit;

import java.util.Map;

public final class GameRule<T> {
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory", Boolean.class);
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing", Boolean.class);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("random_tick_speed", Integer.class);
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = new GameRule<>("players_sleeping_percentage", Integer.class);

    /**
     * Only these four keys resolve; in Paper every vanilla game rule has a key that resolves.
     */
    private static final Map<NamespacedKey, GameRule<?>> BY_KEY = Map.of(
            KEEP_INVENTORY.key, KEEP_INVENTORY,
            MOB_GRIEFING.key, MOB_GRIEFING,
            RANDOM_TICK_SPEED.key, RANDOM_TICK_SPEED,
            PLAYERS_SLEEPING_PERCENTAGE.key, PLAYERS_SLEEPING_PERCENTAGE);

    private final NamespacedKey key;
    private final Class<T> type;

    private GameRule(String key, Class<T> type) {
        this.key = NamespacedKey.minecraft(key);
        this.type = type;
    }

    static GameRule<?> byKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    public NamespacedKey getKey() {
        return key;
    }

    public Class<T> getType() {
        return type;
    }
}
