/*
 * Tests the file-backed persistence types. AtomicFileStore reads and replaces files,
 * StateRepository round-trips a PluginState holding an active reset, ResourceHomeRepository stores
 * indexed home records, and RtpCooldownStore expires cooldowns. Broken files are made by editing
 * the saved properties text, so each check depends on the exact key=value lines the writers
 * produce.
 */
package com.fenrorel.resourceworld.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.resourceworld.home.ResourceHome;
import com.fenrorel.resourceworld.home.ResourceHomeRepository;
import com.fenrorel.resourceworld.lifecycle.ResetStage;
import com.fenrorel.resourceworld.lifecycle.ResetTransaction;
import com.fenrorel.resourceworld.lifecycle.ResetTrigger;
import com.fenrorel.resourceworld.lifecycle.ResourceWorldState;
import com.fenrorel.resourceworld.rtp.RtpCooldownStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceTest {
    /**
     * A fixed UUID makes the cooldown and home keys identical across runs.
     */
    private static final UUID PLAYER = UUID.fromString("00000000-0000-0000-0000-000000000001");

    @TempDir
    Path folder;
    final AtomicFileStore store = new AtomicFileStore();

    @Test
    void atomicStoreReadsMissingAsEmptyAndReplacesWithoutLeftovers() throws Exception {
        // Neither the file nor its parent directory exists yet, so a read reports empty and the
        // first write must create the directory.
        Path file = folder.resolve("deep/state.properties");
        assertEquals(Optional.empty(), store.read(file));
        store.write(file, "one");
        store.write(file, "two");
        assertEquals(Optional.of("two"), store.read(file));
        // Only the target file is left after two writes, with no temporary files beside it.
        try (var entries = Files.list(file.getParent())) {
            assertEquals(List.of(file), entries.toList());
        }
    }

    @Test
    void stateRoundTripsAnActiveResetAndRefusesUnsafeFiles() throws Exception {
        StateRepository repository = new StateRepository(store, folder);
        PluginState created = repository.loadOrCreate("primary");
        // The second call loads the file the first call created, so the ownership token is stable.
        assertEquals(created.ownershipToken(), repository.loadOrCreate("primary").ownershipToken());
        ResetTransaction transaction = new ResetTransaction(UUID.randomUUID(), "primary", 1L, 2L, -42L,
                Instant.parse("2026-01-05T04:00:00Z"), ResetTrigger.SCHEDULED, ResetStage.CREATING, "");
        PluginState saved = created.withCommittedGeneration(1L, new StoredLocation("resource", 0.5, 70.0, -3.25, 90F, 0F))
                .withResetTransaction(transaction, ResourceWorldState.RESETTING);
        repository.save(saved);
        // Record equality means every field, including the fractional coordinates and angles,
        // survives the text round trip.
        assertEquals(saved, repository.loadExisting("primary"));

        // A state file written for another world id is refused.
        assertThrows(StatePersistenceException.class, () -> repository.loadExisting("other"));
        Path file = folder.resolve("state.properties");
        String text = Files.readString(file);
        Files.writeString(file, text.replace("schema.version=3", "schema.version=2"));
        // Schema 2 is rejected by name as a legacy schema rather than read.
        assertTrue(assertThrows(StatePersistenceException.class, () -> repository.loadOrCreate("primary")).getMessage().contains("legacy schema 2"));
        // Each edit starts from the original text, so only one field is broken at a time.
        Files.writeString(file, text.replace("reset.stage=CREATING", "reset.stage=NONE"));
        assertThrows(StatePersistenceException.class, () -> repository.loadExisting("primary"));
        // A NaN coordinate is refused even though it parses as a double.
        Files.writeString(file, text.replace("arrival.x=0.5", "arrival.x=NaN"));
        assertThrows(StatePersistenceException.class, () -> repository.loadExisting("primary"));

        // A state saved through the API with schema version 2 loads back reporting
        // CURRENT_SCHEMA_VERSION from both load paths.
        repository.save(saved.withoutResetTransaction(ResourceWorldState.CLOSED).withSchemaVersion(2));
        assertEquals(PluginState.CURRENT_SCHEMA_VERSION, repository.loadOrCreate("primary").schemaVersion());
        assertEquals(PluginState.CURRENT_SCHEMA_VERSION, repository.loadExisting("primary").schemaVersion());
    }

    @Test
    void homesRoundTripAndRejectBrokenRecords() throws Exception {
        ResourceHomeRepository repository = new ResourceHomeRepository(store, folder);
        // A missing homes file loads as an empty list.
        assertEquals(List.of(), repository.loadAll());
        ResourceHome home = new ResourceHome(PLAYER, "primary", 3L, new StoredLocation("resource", 1.5, 64.0, 2.5, 0F, 0F));
        repository.saveAll(List.of(home));
        assertEquals(List.of(home), repository.loadAll());
        Path file = folder.resolve("homes.properties");
        String text = Files.readString(file);
        Files.writeString(file, text.replace("home.0.generation=3", "home.0.generation=0"));
        assertThrows(StatePersistenceException.class, repository::loadAll);
        // A count larger than the number of stored records is refused.
        Files.writeString(file, text.replace("home.count=1", "home.count=2"));
        assertThrows(StatePersistenceException.class, repository::loadAll);
    }

    @Test
    void cooldownsRoundUpExpireAndSurviveARestart() throws Exception {
        RtpCooldownStore cooldowns = new RtpCooldownStore(store, folder);
        Instant now = Instant.parse("2026-01-01T00:00:00Z");
        cooldowns.commit(PLAYER, now, 10L);
        // A 10-second cooldown reports 10 right away. 9.001 seconds later, 0.999 seconds remain,
        // which rounds up to 1.
        assertEquals(10L, cooldowns.remainingSeconds(PLAYER, now));
        assertEquals(1L, cooldowns.remainingSeconds(PLAYER, now.plusMillis(9_001)));
        // A new store sees the cooldown, so commit persisted it.
        assertEquals(10L, new RtpCooldownStore(store, folder).remainingSeconds(PLAYER, now));
        assertEquals(0L, cooldowns.remainingSeconds(PLAYER, now.plusSeconds(10)));
        // After the query at expiry, a new store reports 0 even at the original instant, so the
        // expired entry was removed from the file.
        assertEquals(0L, new RtpCooldownStore(store, folder).remainingSeconds(PLAYER, now));

        // A key that is not a valid player UUID makes the constructor refuse the whole file.
        Files.writeString(folder.resolve("rtp-cooldowns.properties"), "schema.version=1\nplayer.nobody=5\n");
        assertThrows(StatePersistenceException.class, () -> new RtpCooldownStore(store, folder));
    }
}
