/*
 * Holds immutable copies of placeholder values so that lookups never call the value producers.
 * replace swaps in a whole new State through a volatile field, so a reader on another thread sees
 * either the old maps or the new ones, never a mix.
 */
package com.fenrorel.resourceworld.placeholder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class PlaceholderSnapshot {

    private final Set<String> keys;
    private volatile State current = new State(Map.of(), Map.of());

    public PlaceholderSnapshot(final Set<String> keys) {
        // lookup lower-cases the identifier before checking it against this set, so only keys
        // given in lower case can ever match.
        this.keys = Set.copyOf(keys);
    }

    public void replace(
            final Map<String, String> global,
            final Map<UUID, Map<String, String>> players
    ) {
        final Map<UUID, Map<String, String>> frozen = new HashMap<>();
        players.forEach((id, values) -> frozen.put(id, Map.copyOf(values)));
        current = new State(Map.copyOf(global), Map.copyOf(frozen));
    }

    public @Nullable String lookup(final @Nullable UUID playerId, final String identifier) {
        if (identifier == null) {
            return null;
        }
        final String key = identifier.toLowerCase(Locale.ROOT);
        if (!keys.contains(key)) {
            return null;
        }
        final State state = current;
        if (playerId != null) {
            // A per-player value wins; a missing player or a missing key falls through to the
            // global map.
            final @Nullable String value = state.players().getOrDefault(playerId, Map.of()).get(key);
            if (value != null) {
                return value;
            }
        }
        // A known key with no value yields an empty string, while an unknown key yields null. For
        // example, with keys {"foo"} and empty maps, "FOO" gives "" and "bar" gives null.
        return state.global().getOrDefault(key, "");
    }

    public void clear() {
        current = new State(Map.of(), Map.of());
    }

    private record State(Map<String, String> global, Map<UUID, Map<String, String>> players) {}
}
