/*
 * Keeps each player's cooldown expiry in memory and mirrors it to a properties file through
 * AtomicFileStore. The constructor loads the file once. remainingSeconds and commit are
 * synchronized, and each change rewrites the whole file with a schema.version key plus one
 * player.<uuid> key holding epoch milliseconds. Expired entries are dropped one at a time when
 * read, and all at once when a new cooldown is committed.
 */
package com.fenrorel.resourceworld.rtp;

import com.fenrorel.resourceworld.persistence.AtomicFileStore;
import com.fenrorel.resourceworld.persistence.StatePersistenceException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class RtpCooldownStore {
    /**
     * Written on every save and required to match on load; any other value makes loading throw
     * StatePersistenceException.
     */
    private static final int SCHEMA_VERSION = 1;

    private final AtomicFileStore fileStore;
    private final Path file;
    private final Map<UUID, Instant> expirations = new HashMap<>();

    public RtpCooldownStore(AtomicFileStore fileStore, Path dataDirectory) {
        this.fileStore = fileStore;
        this.file = dataDirectory.resolve("rtp-cooldowns.properties");
        // Because loading runs in the constructor, a corrupt or wrong-schema file makes
        // construction fail.
        load();
    }

    public synchronized long remainingSeconds(UUID playerId, Instant now) {
        final Instant expiration = expirations.get(playerId);
        // An expiry equal to now counts as elapsed, so the player may act at that instant; the
        // stale entry is removed and the file rewritten.
        if (expiration == null || !expiration.isAfter(now)) {
            if (expiration != null) {
                expirations.remove(playerId);
                save();
            }
            return 0;
        }
        final long millis = Duration.between(now, expiration).toMillis();
        // Rounds up to whole seconds: 1001 ms left reports 2, and any positive remainder reports
        // at least 1, so a live cooldown never shows zero.
        return Math.max(1, (millis + 999) / 1_000);
    }

    public synchronized void commit(UUID playerId, Instant now, long cooldownSeconds) {
        // A zero or negative cooldown clears any existing entry instead of storing an expiry at or
        // before now.
        if (cooldownSeconds <= 0) {
            expirations.remove(playerId);
        } else {
            expirations.put(playerId, now.plusSeconds(cooldownSeconds));
        }
        pruneExpired(now);
        save();
    }

    private void load() {
        final String encoded = fileStore.read(file).orElse(null);
        // A missing file means no cooldowns, so the map stays empty.
        if (encoded == null) {
            return;
        }
        final Properties properties = new Properties();
        try {
            properties.load(new StringReader(encoded));
        } catch (IOException exception) {
            throw new StatePersistenceException("Unable to parse RTP cooldown storage.", exception);
        }
        final int schema;
        try {
            schema = Integer.parseInt(require(properties, "schema.version"));
        } catch (NumberFormatException exception) {
            throw new StatePersistenceException("Invalid RTP cooldown schema version.", exception);
        }
        if (schema != SCHEMA_VERSION) {
            throw new StatePersistenceException("Unsupported RTP cooldown schema version: " + schema);
        }
        // Keys without the player. prefix, schema.version among them, are skipped; a single
        // malformed UUID or timestamp fails the whole load instead of dropping that entry.
        for (String key : properties.stringPropertyNames()) {
            if (!key.startsWith("player.")) {
                continue;
            }
            try {
                final UUID playerId = UUID.fromString(key.substring("player.".length()));
                final Instant expiration = Instant.ofEpochMilli(Long.parseLong(properties.getProperty(key)));
                expirations.put(playerId, expiration);
            } catch (RuntimeException exception) {
                throw new StatePersistenceException("Invalid RTP cooldown entry: " + key, exception);
            }
        }
    }

    private void pruneExpired(Instant now) {
        final Iterator<Map.Entry<UUID, Instant>> iterator = expirations.entrySet().iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().getValue().isAfter(now)) {
                iterator.remove();
            }
        }
    }

    private void save() {
        final Properties properties = new Properties();
        properties.setProperty("schema.version", Integer.toString(SCHEMA_VERSION));
        expirations.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> properties.setProperty(
                        "player." + entry.getKey(),
                        Long.toString(entry.getValue().toEpochMilli())
                ));
        try {
            final StringWriter writer = new StringWriter();
            properties.store(writer, "DratariaResourceWorld RTP cooldowns");
            fileStore.write(file, writer.toString());
        } catch (IOException exception) {
            throw new StatePersistenceException("Unable to serialize RTP cooldown storage.", exception);
        }
    }

    /**
     * A blank value is treated the same as a missing one.
     */
    private static String require(Properties properties, String key) {
        final String value = properties.getProperty(key);
        if (value == null || value.isBlank()) {
            throw new StatePersistenceException("Missing RTP cooldown property: " + key);
        }
        return value;
    }
}
