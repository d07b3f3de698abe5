/*
 * Stores every Resource Home in one homes.properties file in the data directory, read and written
 * through the AtomicFileStore. saveAll sorts the homes and writes them as flat indexed keys such
 * as home.0.player-id and home.0.x, together with a schema version and a count. loadAll reads the
 * same layout back and throws StatePersistenceException for a wrong version, a negative count, or
 * any missing, blank, unparsable, non-finite or non-positive value. A missing file yields an empty
 * list.
 */
package com.fenrorel.resourceworld.home;

import com.fenrorel.resourceworld.persistence.AtomicFileStore;
import com.fenrorel.resourceworld.persistence.StatePersistenceException;
import com.fenrorel.resourceworld.persistence.StoredLocation;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

/** Durable versioned storage for one Resource Home per player in a Resource World binding. */
public final class ResourceHomeRepository {

    /**
     * Written on every save and required to match exactly on load; any other value, lower or
     * higher, is refused.
     */
    private static final int SCHEMA_VERSION = 1;

    private final AtomicFileStore fileStore;
    private final Path homeFile;

    public ResourceHomeRepository(AtomicFileStore fileStore, Path dataDirectory) {
        this.fileStore = fileStore;
        this.homeFile = dataDirectory.resolve("homes.properties");
    }

    /** Returns all persisted Resource Homes in stored order. */
    public List<ResourceHome> loadAll() {
        Optional<String> encoded = fileStore.read(homeFile);
        // No stored file means no homes, not an error.
        if (encoded.isEmpty()) {
            return List.of();
        }

        Properties properties = loadProperties(encoded.get());
        int schemaVersion = parseInt(properties, "schema.version");
        if (schemaVersion != SCHEMA_VERSION) {
            throw new StatePersistenceException(
                "Unsupported Resource Home schema version: " + schemaVersion
            );
        }
        // The count drives the loop, so keys beyond the last index are ignored and any missing key
        // within range fails through require.
        int count = parseInt(properties, "home.count");
        if (count < 0) {
            throw new StatePersistenceException("home.count must not be negative.");
        }

        List<ResourceHome> homes = new ArrayList<>(count);
        // For a count of 2 the prefixes are home.0. and home.1.
        for (int index = 0; index < count; index++) {
            String prefix = "home." + index + ".";
            UUID playerId = parseUuid(properties, prefix + "player-id");
            String resourceWorldId = require(properties, prefix + "resource-world-id");
            long generation = parsePositiveLong(properties, prefix + "generation");
            StoredLocation location = new StoredLocation(
                require(properties, prefix + "world"),
                parseDouble(properties, prefix + "x"),
                parseDouble(properties, prefix + "y"),
                parseDouble(properties, prefix + "z"),
                parseFloat(properties, prefix + "yaw"),
                parseFloat(properties, prefix + "pitch")
            );
            // Duplicate player and world pairs are not rejected here; ResourceHomeManager checks
            // for them when it loads.
            homes.add(new ResourceHome(playerId, resourceWorldId, generation, location));
        }
        // Returned as an unmodifiable list.
        return List.copyOf(homes);
    }

    /** Replaces the entire Resource Home collection in deterministic order. */
    public void saveAll(Collection<ResourceHome> homes) {
        // Sorting by UUID text and then world ID gives the same set of homes the same indices
        // whatever order the input collection has.
        List<ResourceHome> ordered = homes.stream()
            .sorted(Comparator
                .comparing((ResourceHome home) -> home.playerId().toString())
                .thenComparing(ResourceHome::resourceWorldId))
            .toList();

        Properties properties = new Properties();
        properties.setProperty("schema.version", Integer.toString(SCHEMA_VERSION));
        properties.setProperty("home.count", Integer.toString(ordered.size()));
        for (int index = 0; index < ordered.size(); index++) {
            ResourceHome home = ordered.get(index);
            String prefix = "home." + index + ".";
            properties.setProperty(prefix + "player-id", home.playerId().toString());
            properties.setProperty(prefix + "resource-world-id", home.resourceWorldId());
            properties.setProperty(prefix + "generation", Long.toString(home.generation()));
            properties.setProperty(prefix + "world", home.location().worldName());
            // Double.toString and Float.toString output parses back to the same value, so
            // coordinates and angles survive a save and load unchanged.
            properties.setProperty(prefix + "x", Double.toString(home.location().x()));
            properties.setProperty(prefix + "y", Double.toString(home.location().y()));
            properties.setProperty(prefix + "z", Double.toString(home.location().z()));
            properties.setProperty(prefix + "yaw", Float.toString(home.location().yaw()));
            properties.setProperty(prefix + "pitch", Float.toString(home.location().pitch()));
        }

        try {
            StringWriter writer = new StringWriter();
            properties.store(writer, "DratariaResourceWorld Resource Homes");
            fileStore.write(homeFile, writer.toString());
        } catch (IOException exception) {
            throw new StatePersistenceException("Unable to serialize Resource Home state.", exception);
        }
    }

    private static Properties loadProperties(String encoded) {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(encoded));
            return properties;
        } catch (IOException exception) {
            throw new StatePersistenceException("Unable to parse Resource Home state.", exception);
        }
    }

    private static String require(Properties properties, String key) {
        String value = properties.getProperty(key);
        // A blank value is treated as missing and fails with the same message.
        if (value == null || value.isBlank()) {
            throw new StatePersistenceException("Missing required Resource Home property: " + key);
        }
        return value;
    }

    private static int parseInt(Properties properties, String key) {
        try {
            return Integer.parseInt(require(properties, key));
        } catch (NumberFormatException exception) {
            throw new StatePersistenceException("Invalid integer Resource Home property: " + key, exception);
        }
    }

    private static long parsePositiveLong(Properties properties, String key) {
        try {
            long value = Long.parseLong(require(properties, key));
            // Zero is rejected as well as negatives, matching the ResourceHome constructor.
            if (value <= 0) {
                throw new StatePersistenceException("Resource Home property must be positive: " + key);
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new StatePersistenceException("Invalid long Resource Home property: " + key, exception);
        }
    }

    private static double parseDouble(Properties properties, String key) {
        try {
            double value = Double.parseDouble(require(properties, key));
            // Text such as NaN or Infinity parses without error, so it is rejected separately
            // here.
            if (!Double.isFinite(value)) {
                throw new StatePersistenceException("Non-finite Resource Home property is not allowed: " + key);
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new StatePersistenceException("Invalid decimal Resource Home property: " + key, exception);
        }
    }

    private static float parseFloat(Properties properties, String key) {
        try {
            float value = Float.parseFloat(require(properties, key));
            if (!Float.isFinite(value)) {
                throw new StatePersistenceException("Non-finite Resource Home property is not allowed: " + key);
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new StatePersistenceException("Invalid decimal Resource Home property: " + key, exception);
        }
    }

    private static UUID parseUuid(Properties properties, String key) {
        try {
            return UUID.fromString(require(properties, key));
        } catch (IllegalArgumentException exception) {
            throw new StatePersistenceException("Invalid UUID Resource Home property: " + key, exception);
        }
    }
}
