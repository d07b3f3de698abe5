/*
 * Reads and writes a properties file inside a world folder that records which resource world,
 * ownership token, world name and generation the folder belongs to. Both directions normalize the
 * folder to an absolute path, refuse symbolic links, and go through AtomicFileStore for the actual
 * file contents. load returns empty only when no marker entry exists. Any other problem, from a
 * malformed value to a different product id or schema version, throws StatePersistenceException
 * rather than returning empty.
 */
package com.fenrorel.resourceworld.world;

import com.fenrorel.resourceworld.persistence.AtomicFileStore;
import com.fenrorel.resourceworld.persistence.StatePersistenceException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

/** Persists a filesystem marker proving that a directory belongs to this product. */
public final class WorldOwnershipMarkerStore {
    /**
     * Name of the marker file, resolved directly inside the world folder.
     */
    public static final String FILE_NAME = ".drataria-resource-world.properties";

    /**
     * Written on save and required to match exactly on load; any other number is rejected.
     */
    private static final int SCHEMA_VERSION = 1;
    private static final String PRODUCT_ID = "DratariaResourceWorld";

    private final AtomicFileStore fileStore;

    public WorldOwnershipMarkerStore(AtomicFileStore fileStore) {
        this.fileStore = fileStore;
    }

    public Optional<WorldOwnershipMarker> load(Path worldFolder) {
        Path folder = normalizeWorldFolder(worldFolder);
        Path markerFile = folder.resolve(FILE_NAME);
        // NOFOLLOW_LINKS makes a dangling symbolic link count as present, so it reaches the next
        // check and is rejected instead of being treated as absent.
        if (!Files.exists(markerFile, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        if (Files.isSymbolicLink(markerFile) || !Files.isRegularFile(markerFile, LinkOption.NOFOLLOW_LINKS)) {
            throw new StatePersistenceException("Resource World ownership marker is not a regular file: " + markerFile);
        }

        // An empty read here means the file vanished between the existence check and the read.
        String encoded = fileStore.read(markerFile)
                .orElseThrow(() -> new StatePersistenceException("Resource World ownership marker disappeared while loading."));
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(encoded));
        } catch (IOException exception) {
            throw new StatePersistenceException("Unable to parse Resource World ownership marker.", exception);
        }

        // Schema and product are checked before any field is decoded, so a foreign or newer marker
        // fails with that reason rather than with a field error.
        int schemaVersion = parseInt(properties, "schema.version");
        if (schemaVersion != SCHEMA_VERSION) {
            throw new StatePersistenceException("Unsupported Resource World ownership marker schema version: " + schemaVersion);
        }
        if (!PRODUCT_ID.equals(require(properties, "product"))) {
            throw new StatePersistenceException("World folder ownership marker belongs to another product.");
        }

        return Optional.of(new WorldOwnershipMarker(
                require(properties, "resource-world.id"),
                parseUuid(properties, "ownership-token"),
                require(properties, "world.name"),
                parsePositiveLong(properties, "generation")));
    }

    /**
     * The folder itself must already exist as a real directory; a missing folder is an error and
     * is not created here.
     */
    public void save(Path worldFolder, WorldOwnershipMarker marker) {
        Path folder = normalizeWorldFolder(worldFolder);
        if (Files.isSymbolicLink(folder) || !Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) {
            throw new StatePersistenceException("Managed world folder must be a real directory before ownership can be recorded: " + folder);
        }
        Path markerFile = folder.resolve(FILE_NAME);
        // An existing marker that is not a link is overwritten by the write below; only a symbolic
        // link at the marker path is refused.
        if (Files.isSymbolicLink(markerFile)) {
            throw new StatePersistenceException("Refusing to replace a symbolic-link Resource World ownership marker: " + markerFile);
        }

        Properties properties = new Properties();
        properties.setProperty("schema.version", Integer.toString(SCHEMA_VERSION));
        properties.setProperty("product", PRODUCT_ID);
        properties.setProperty("resource-world.id", marker.resourceWorldId());
        properties.setProperty("ownership-token", marker.ownershipToken().toString());
        properties.setProperty("world.name", marker.worldName());
        properties.setProperty("generation", Long.toString(marker.generation()));
        try {
            StringWriter writer = new StringWriter();
            properties.store(writer, "DratariaResourceWorld ownership marker");
            fileStore.write(markerFile, writer.toString());
        } catch (IOException exception) {
            throw new StatePersistenceException("Unable to serialize Resource World ownership marker.", exception);
        }
    }

    private static Path normalizeWorldFolder(Path worldFolder) {
        if (worldFolder == null) {
            throw new StatePersistenceException("Managed world folder must not be null.");
        }
        return worldFolder.toAbsolutePath().normalize();
    }

    /**
     * Shared guard for every field: absent and whitespace-only values both count as missing.
     */
    private static String require(Properties properties, String key) {
        String value = properties.getProperty(key);
        if (value == null || value.isBlank()) {
            throw new StatePersistenceException("Missing ownership marker property: " + key);
        }
        return value;
    }

    private static int parseInt(Properties properties, String key) {
        try {
            return Integer.parseInt(require(properties, key));
        } catch (NumberFormatException exception) {
            throw new StatePersistenceException("Invalid ownership marker integer: " + key, exception);
        }
    }

    /**
     * The non-positive check throws StatePersistenceException, which the NumberFormatException
     * handler does not catch. So "0" reports the generation message and "abc" reports the parse
     * message.
     */
    private static long parsePositiveLong(Properties properties, String key) {
        try {
            long value = Long.parseLong(require(properties, key));
            if (value <= 0) {
                throw new StatePersistenceException("Ownership marker generation must be positive.");
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new StatePersistenceException("Invalid ownership marker long: " + key, exception);
        }
    }

    /**
     * UUID.fromString signals bad text with IllegalArgumentException, which is wrapped so callers
     * see only StatePersistenceException.
     */
    private static UUID parseUuid(Properties properties, String key) {
        try {
            return UUID.fromString(require(properties, key));
        } catch (IllegalArgumentException exception) {
            throw new StatePersistenceException("Invalid ownership marker UUID: " + key, exception);
        }
    }
}
