/*
 * Stores PluginState as java.util.Properties text in state.properties under the data directory,
 * reading and writing through the injected AtomicFileStore. encode flattens the record into dotted
 * keys and writes explicit presence flags for the optional parts. decode reverses this, checking
 * the schema version, the world ID and every field, and raising StatePersistenceException on any
 * bad value. loadOrCreate writes an initial state when no file exists and rewrites schema 2 files
 * at the current version; loadExisting instead fails when the file is missing. The static parse
 * helpers share one rule: a missing or blank value is an error.
 */
package com.fenrorel.resourceworld.persistence;

import com.fenrorel.resourceworld.lifecycle.ResetStage;
import com.fenrorel.resourceworld.lifecycle.ResetTransaction;
import com.fenrorel.resourceworld.lifecycle.ResetTrigger;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldState;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

/**
 * Durable repository for all internal DratariaResourceWorld state.
 */
public final class StateRepository {
    /**
     * decode still reads this older version, but only when no reset was active.
     */
    private static final int LEGACY_SCHEMA_VERSION = 2;
    private final AtomicFileStore fileStore;
    private final Path stateFile;

    public StateRepository(
            final AtomicFileStore fileStore,
            final Path dataDirectory
    ) {
        this.fileStore = fileStore;
        this.stateFile = dataDirectory.resolve("state.properties");
    }

    /**
     * Loads the current state file.
     */
    public PluginState loadExisting(
            final String expectedResourceWorldId
    ) {
        // A missing file is an error here, and no state is created. The stored ID must still match
        // expectedResourceWorldId.
        final String encoded = this.fileStore.read(this.stateFile)
                .orElseThrow(() -> new StatePersistenceException(
                        "Resource World state file does not exist: " + this.stateFile
                ));
        return this.decode(encoded, expectedResourceWorldId);
    }

    /**
     * Loads state or creates it for a fresh installation.
     *
     * @param expectedResourceWorldId current plugin-managed resource world ID
     * @return current durable state
     */
    public PluginState loadOrCreate(
            final String expectedResourceWorldId
    ) {
        final Optional<String> encoded = this.fileStore.read(this.stateFile);
        // On a fresh install the initial state is saved before it is returned, so its random
        // ownership token is on disk. Without the save, the next load would find no file and
        // generate a different token.
        if (encoded.isEmpty()) {
            final PluginState initial = PluginState.initial(expectedResourceWorldId);
            this.save(initial);
            return initial;
        }
        final PluginState loaded = this.decode(encoded.get(), expectedResourceWorldId);
        // Only a successfully decoded schema 2 file reaches this point, and only if no reset was
        // active. It is rewritten at the current version with every other field unchanged.
        if (loaded.schemaVersion() != PluginState.CURRENT_SCHEMA_VERSION) {
            final PluginState migrated = loaded.withSchemaVersion(
                    PluginState.CURRENT_SCHEMA_VERSION
            );
            this.save(migrated);
            return migrated;
        }
        return loaded;
    }

    public void save(
            final PluginState state
    ) {
        // Writes the whole encoded state each time; there are no partial updates.
        this.fileStore.write(this.stateFile, this.encode(state));
    }

    /**
     * Writes a flattened copy of every field. The flags arrival.present and reset.active are
     * always written, which lets decode tell absence apart from a missing key.
     */
    String encode(
            final PluginState state
    ) {
        final Properties properties = new Properties();
        properties.setProperty("schema.version", Integer.toString(state.schemaVersion()));
        properties.setProperty("resource-world.id", state.resourceWorldId());
        properties.setProperty("world.ownership-token", state.ownershipToken().toString());
        properties.setProperty("generation.active", Long.toString(state.activeGeneration()));
        properties.setProperty("world.state", state.worldState().name());
        properties.setProperty(
                "arrival.present",
                Boolean.toString(state.arrivalLocation().isPresent())
        );
        // The location keys use the "arrival." prefix, for example arrival.x and arrival.yaw.
        state.arrivalLocation().ifPresent(arrival -> writeLocation(properties, "arrival.", arrival));
        properties.setProperty(
                "reset.active",
                Boolean.toString(state.resetTransaction().isPresent())
        );
        state.resetTransaction().ifPresent(transaction -> {
            properties.setProperty("reset.transaction-id", transaction.transactionId().toString());
            properties.setProperty("reset.resource-world-id", transaction.resourceWorldId());
            properties.setProperty(
                    "reset.previous-generation",
                    Long.toString(transaction.previousGeneration())
            );
            properties.setProperty(
                    "reset.candidate-generation",
                    Long.toString(transaction.candidateGeneration())
            );
            properties.setProperty(
                    "reset.previous-seed",
                    Long.toString(transaction.previousSeed())
            );
            // Instant.toString writes ISO-8601 text, which Instant.parse in parseInstant reads
            // back.
            properties.setProperty("reset.started-at", transaction.startedAt().toString());
            properties.setProperty("reset.trigger", transaction.trigger().name());
            properties.setProperty("reset.stage", transaction.stage().name());
            properties.setProperty("reset.failure-summary", transaction.failureSummary());
        });
        // StringWriter does no real I/O, but Properties.store declares IOException, so it is
        // wrapped here.
        try {
            final StringWriter writer = new StringWriter();
            properties.store(writer, "DratariaResourceWorld internal state");
            return writer.toString();
        } catch (final IOException exception) {
            throw new StatePersistenceException("Unable to serialize Resource World state.", exception);
        }
    }

    /**
     * Parses in a fixed order: schema version, world ID, core fields, arrival, then the reset
     * transaction. Any invalid or missing value stops decoding with StatePersistenceException.
     */
    PluginState decode(
            final String encoded,
            final String expectedResourceWorldId
    ) {
        final Properties properties = loadProperties(encoded, "Resource World state");
        final int schemaVersion = parseInt(properties, "schema.version");
        // Only versions 2 and 3 are accepted; for example, 1 or 4 is rejected before any other key
        // is read.
        if (schemaVersion != LEGACY_SCHEMA_VERSION
                && schemaVersion != PluginState.CURRENT_SCHEMA_VERSION) {
            throw new StatePersistenceException(
                    "Unsupported Resource World state schema version: " + schemaVersion
            );
        }

        final String resourceWorldId = require(properties, "resource-world.id");
        // A file for another world ID is rejected rather than adopted, so the repository never
        // silently switches worlds.
        if (!resourceWorldId.equals(expectedResourceWorldId)) {
            throw new StatePersistenceException(
                    "Persisted Resource World ID '"
                            + resourceWorldId
                            + "' does not match expected ID '"
                            + expectedResourceWorldId
                            + "'."
            );
        }

        final UUID ownershipToken = parseUuid(
                properties,
                "world.ownership-token"
        );
        final long activeGeneration = parseNonNegativeLong(
                properties,
                "generation.active"
        );
        final ResourceWorldState worldState = parseEnum(
                ResourceWorldState.class,
                require(properties, "world.state"),
                "world.state"
        );
        // The arrival keys are read only when the flag is true. Leftover arrival.* keys under a
        // false flag are ignored.
        final Optional<StoredLocation> arrival = parseBoolean(properties, "arrival.present")
                ? Optional.of(readLocation(properties, "arrival."))
                : Optional.empty();
        final boolean resetActive = parseBoolean(properties, "reset.active");
        // A schema 2 file with an active reset is refused outright instead of being migrated,
        // because the message states that schema has no stored previous seed for recovery.
        if (schemaVersion == LEGACY_SCHEMA_VERSION && resetActive) {
            throw new StatePersistenceException(
                    "Interrupted reset state uses legacy schema 2 and has no durable previous seed. "
                            + "Automatic destructive recovery is refused."
            );
        }
        Optional<ResetTransaction> transaction = Optional.empty();
        if (resetActive) {
            final String transactionWorldId = require(
                    properties,
                    "reset.resource-world-id"
            );
            // Checked here so that a mismatch surfaces as StatePersistenceException rather than
            // the IllegalArgumentException thrown by the PluginState constructor.
            if (!transactionWorldId.equals(resourceWorldId)) {
                throw new StatePersistenceException(
                        "Reset transaction belongs to a different Resource World ID."
                );
            }
            final ResetStage stage = parseEnum(
                    ResetStage.class,
                    require(properties, "reset.stage"),
                    "reset.stage"
            );
            // An active transaction must be in some real stage; NONE paired with reset.active=true
            // counts as corrupt.
            if (stage == ResetStage.NONE) {
                throw new StatePersistenceException(
                        "An active reset transaction cannot use stage NONE."
                );
            }
            // The generations must be non-negative, but the previous seed may be any long,
            // including negatives. The failure summary is optional and defaults to an empty
            // string, while every other reset key is required.
            transaction = Optional.of(new ResetTransaction(
                    parseUuid(properties, "reset.transaction-id"),
                    transactionWorldId,
                    parseNonNegativeLong(properties, "reset.previous-generation"),
                    parseNonNegativeLong(properties, "reset.candidate-generation"),
                    parseLong(properties, "reset.previous-seed"),
                    parseInstant(properties, "reset.started-at"),
                    parseEnum(
                            ResetTrigger.class,
                            require(properties, "reset.trigger"),
                            "reset.trigger"
                    ),
                    stage,
                    properties.getProperty("reset.failure-summary", "")
            ));
        }

        // The parsing above already enforces the constructor's rules (positive version, non-blank
        // ID, non-negative generation, matching transaction ID).
        return new PluginState(
                schemaVersion,
                resourceWorldId,
                ownershipToken,
                activeGeneration,
                worldState,
                transaction,
                arrival
        );
    }

    /**
     * Writes six keys under the prefix. Double.toString and Float.toString produce text that
     * parseDouble and parseFloat read back to the same value.
     */
    private static void writeLocation(
            final Properties properties,
            final String prefix,
            final StoredLocation location
    ) {
        properties.setProperty(prefix + "world", location.worldName());
        properties.setProperty(prefix + "x", Double.toString(location.x()));
        properties.setProperty(prefix + "y", Double.toString(location.y()));
        properties.setProperty(prefix + "z", Double.toString(location.z()));
        properties.setProperty(prefix + "yaw", Float.toString(location.yaw()));
        properties.setProperty(prefix + "pitch", Float.toString(location.pitch()));
    }

    private static StoredLocation readLocation(
            final Properties properties,
            final String prefix
    ) {
        return new StoredLocation(
                require(properties, prefix + "world"),
                parseDouble(properties, prefix + "x"),
                parseDouble(properties, prefix + "y"),
                parseDouble(properties, prefix + "z"),
                parseFloat(properties, prefix + "yaw"),
                parseFloat(properties, prefix + "pitch")
        );
    }

    /**
     * Package-visible and static so other readers can share it; description only names the data in
     * the error message.
     */
    static Properties loadProperties(
            final String encoded,
            final String description
    ) {
        final Properties properties = new Properties();
        try {
            properties.load(new StringReader(encoded));
            return properties;
        } catch (final IOException exception) {
            throw new StatePersistenceException("Unable to parse " + description + ".", exception);
        }
    }

    static String require(
            final Properties properties,
            final String key
    ) {
        final String value = properties.getProperty(key);
        // A blank value counts as missing, so a line such as world.state= fails here and not later
        // in parseEnum.
        if (value == null || value.isBlank()) {
            throw new StatePersistenceException("Missing required state property: " + key);
        }
        return value;
    }

    static boolean parseBoolean(
            final Properties properties,
            final String key
    ) {
        final String value = require(properties, key);
        // Matching is case-insensitive, so "TRUE" and "false" are accepted and "yes" is rejected.
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        throw new StatePersistenceException("Invalid boolean state property: " + key);
    }

    static int parseInt(
            final Properties properties,
            final String key
    ) {
        try {
            return Integer.parseInt(require(properties, key));
        } catch (final NumberFormatException exception) {
            throw new StatePersistenceException("Invalid integer state property: " + key, exception);
        }
    }

    static long parseNonNegativeLong(
            final Properties properties,
            final String key
    ) {
        // Used for generations, where the record also forbids negatives; -1 fails here with a
        // message naming the key.
        final long value = parseLong(properties, key);
        if (value < 0L) {
            throw new StatePersistenceException("Negative state property is not allowed: " + key);
        }
        return value;
    }

    static long parseLong(
            final Properties properties,
            final String key
    ) {
        try {
            return Long.parseLong(require(properties, key));
        } catch (final NumberFormatException exception) {
            throw new StatePersistenceException("Invalid long state property: " + key, exception);
        }
    }

    static double parseDouble(
            final Properties properties,
            final String key
    ) {
        try {
            final double value = Double.parseDouble(require(properties, key));
            // Double.parseDouble accepts "NaN" and "Infinity", so they are rejected explicitly to
            // keep coordinates usable.
            if (!Double.isFinite(value)) {
                throw new StatePersistenceException(
                        "Non-finite state property is not allowed: " + key
                );
            }
            return value;
        } catch (final NumberFormatException exception) {
            throw new StatePersistenceException("Invalid decimal state property: " + key, exception);
        }
    }

    static float parseFloat(
            final Properties properties,
            final String key
    ) {
        try {
            final float value = Float.parseFloat(require(properties, key));
            // Applies the same finite-value rule as parseDouble, here to yaw and pitch.
            if (!Float.isFinite(value)) {
                throw new StatePersistenceException(
                        "Non-finite state property is not allowed: " + key
                );
            }
            return value;
        } catch (final NumberFormatException exception) {
            throw new StatePersistenceException("Invalid decimal state property: " + key, exception);
        }
    }

    static UUID parseUuid(
            final Properties properties,
            final String key
    ) {
        try {
            // UUID.fromString signals bad text with IllegalArgumentException, which is converted
            // here.
            return UUID.fromString(require(properties, key));
        } catch (final IllegalArgumentException exception) {
            throw new StatePersistenceException("Invalid UUID state property: " + key, exception);
        }
    }

    static Instant parseInstant(
            final Properties properties,
            final String key
    ) {
        try {
            // Instant.parse expects ISO-8601 text such as the output of Instant.toString, and
            // throws a runtime exception on other input.
            return Instant.parse(require(properties, key));
        } catch (final RuntimeException exception) {
            throw new StatePersistenceException(
                    "Invalid timestamp state property: " + key,
                    exception
            );
        }
    }

    static <E extends Enum<E>> E parseEnum(
            final Class<E> type,
            final String value,
            final String key
    ) {
        try {
            // Matching is exact and case-sensitive, so "CLOSED" parses and "closed" fails. Callers
            // pass a value already checked by require.
            return Enum.valueOf(type, value);
        } catch (final IllegalArgumentException exception) {
            throw new StatePersistenceException("Invalid enum state property: " + key, exception);
        }
    }
}
