/*
 * Exercises ResourceWorldSettingsParser on the bundled config.yml text. Each test rewrites the raw
 * YAML with a plain string replacement and loads it with SnakeYAML into a FileConfiguration. That
 * configuration's defaults come from the unedited text, so a key an edit deletes falls back to its
 * shipped value instead of vanishing. Each test then either reads the parsed settings or captures
 * the ConfigValidationException message. The parser always gets the same protected names and a
 * fixed zone, so checks on SYSTEM timezone resolution and protected-name rejection are
 * deterministic.
 */
package com.fenrorel.resourceworld.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class ResourceWorldSettingsParserTest {
    /**
     * Names the parser must refuse for the managed world; "world" is the entry the rename in
     * worldNamesMustBeLowercaseAndNotProtected is expected to hit.
     */
    private static final Set<String> PROTECTED = Set.of("world", "world_nether", "world_the_end", "overworld");
    /**
     * Loaded once per class, and every edit starts from this exact text. A replacement target must
     * match the shipped file character for character, or String.replace changes nothing and the
     * test runs against the unedited config.
     */
    private static final String DEFAULTS = read();

    private static String read() {
        // Reads the classpath copy of config.yml whole; try-with-resources closes the stream
        // before the text is returned.
        try (InputStream stream = ResourceWorldSettingsParserTest.class.getClassLoader().getResourceAsStream("config.yml")) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // Wrapped as unchecked so read() can initialise a static final field.
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Builds two configurations from separate YAML loads: defaults from the untouched text, and
     * the live config from the edited text with those defaults attached.
     */
    private static ResourceWorldSettings parse(UnaryOperator<String> edit) {
        FileConfiguration defaults = new FileConfiguration(new Yaml().load(DEFAULTS), null);
        FileConfiguration config = new FileConfiguration(new Yaml().load(edit.apply(DEFAULTS)), defaults);
        return ResourceWorldSettingsParser.parse(config, PROTECTED, ZoneId.of("Europe/Berlin"));
    }

    /**
     * Returns only the message so callers can assert on a fragment; the test fails if parsing
     * succeeds or throws any other type.
     */
    private static String rejection(UnaryOperator<String> edit) {
        return assertThrows(ConfigValidationException.class, () -> parse(edit)).getMessage();
    }

    @Test
    void shippedConfigParsesWithNormalizedScheduleAndSystemZone() {
        // Input [60, 3600, 60, 10] must come back as [3600, 60, 10], so the parser drops the
        // duplicate 60 and orders warnings from longest to shortest.
        ResourceWorldSettings settings = parse(config -> config.replace("[3600, 600, 60, 10]", "[60, 3600, 60, 10]"));
        assertEquals("resource", settings.world().name());
        assertEquals(DayOfWeek.MONDAY, settings.reset().day());
        assertEquals(LocalTime.of(4, 0), settings.reset().time());
        // The shipped file says timezone: SYSTEM, which resolves to the zone handed to the parser.
        assertEquals(ZoneId.of("Europe/Berlin"), settings.reset().zoneId());
        assertEquals(List.of(3600, 60, 10), settings.reset().warningsSeconds());
        assertEquals(Map.of("keep_inventory", "false"), settings.gamerules());
        assertEquals("PRIMARY", settings.fallback().worldSelector());
    }

    @Test
    void worldNamesMustBeLowercaseAndNotProtected() {
        assertTrue(rejection(config -> config.replace("name: resource", "name: World")).contains("lowercase"));
        assertTrue(rejection(config -> config.replace("name: resource", "name: world")).contains("protected"));
        // A path-like name such as ".." fails the same check as uppercase letters.
        assertTrue(rejection(config -> config.replace("name: resource", "name: \"..\"")).contains("lowercase"));
        assertTrue(rejection(config -> config.replace("world: PRIMARY", "world: resource")).contains("cannot point at the managed"));
        // A lowercase fallback selector is accepted and kept exactly as written.
        assertEquals("primary", parse(config -> config.replace("world: PRIMARY", "world: primary")).fallback().worldSelector());
    }

    @Test
    void freeEditionKeysAcceptOnlyTheirFixedValue() {
        // NETHER is a known environment but still refused, while MOON fails as not a valid value
        // at all.
        assertTrue(rejection(config -> config.replace("environment: NORMAL", "environment: NETHER")).contains("NORMAL Resource Worlds only"));
        assertTrue(rejection(config -> config.replace("environment: NORMAL", "environment: MOON")).contains("not valid"));
        assertTrue(rejection(config -> config.replace("seed-policy: RANDOM", "seed-policy: FIXED")).contains("not valid"));
        assertTrue(rejection(config -> config.replace("max-homes: 1", "max-homes: 2")).contains("exactly one"));
        assertTrue(rejection(config -> config.replace("use-world-spawn: true", "use-world-spawn: false")).contains("not supported"));
        assertTrue(rejection(config -> config.replace("config-version: 1", "config-version: 2")).contains("config-version 2"));
        // The removed lines carry their two-space indent and newline, so only the nested keys go;
        // defaults then supply maxHomes 1.
        ResourceWorldSettings absent = parse(config -> config.replace("  environment: NORMAL\n", "").replace("  max-homes: 1\n", ""));
        assertEquals(1, absent.home().maxHomes());
    }

    @Test
    void typesAndRangesAreStrict() {
        // Unquoted 400 loads as a YAML integer and is rejected before any time parsing; "4:00"
        // fails because the hour needs two digits.
        assertTrue(rejection(config -> config.replace("time: \"04:00\"", "time: 400")).contains("reset.time must be a string"));
        assertTrue(rejection(config -> config.replace("time: \"04:00\"", "time: \"4:00\"")).contains("HH:mm"));
        assertTrue(rejection(config -> config.replace("day: MONDAY", "day: FUNDAY")).contains("weekday"));
        assertTrue(rejection(config -> config.replace("timezone: SYSTEM", "timezone: Mars/Base")).contains("timezone"));
        assertTrue(rejection(config -> config.replace("[3600, 600, 60, 10]", "[30.5]")).contains("positive whole numbers"));
        assertTrue(rejection(config -> config.replace("max-attempts: 20", "max-attempts: 2.5")).contains("whole number"));
        assertTrue(rejection(config -> config.replace("safety-margin: 16.0", "safety-margin: 2000.0")).contains("safety-margin"));
        // 1985 is refused and 1984 accepted, so with the shipped settings the playable border
        // radius limit is exactly 1984.
        assertTrue(rejection(config -> config.replace("maximum-radius: 1900", "maximum-radius: 1985")).contains("playable border radius"));
        assertEquals(1984, parse(config -> config.replace("maximum-radius: 1900", "maximum-radius: 1984")).rtp().maximumRadius());
        // A minimum equal to the maximum (1900) is refused, so the minimum must be strictly
        // smaller.
        assertTrue(rejection(config -> config.replace("minimum-radius: 100", "minimum-radius: 1900")).contains("greater than"));
        assertTrue(rejection(config -> config.replace("platform-material: STONE", "platform-material: MAGMA_BLOCK")).contains("platform-material"));
        assertTrue(rejection(config -> config.replace("platform-material: STONE", "platform-material: WATER")).contains("platform-material"));
        // Material names are matched without regard to case and stored upper-cased.
        assertEquals("GLASS", parse(config -> config.replace("platform-material: STONE", "platform-material: glass")).arrival().platformMaterial());
    }

    @Test
    void messagesKeepDefaultsForKeysTheFileLeavesOut() {
        // Everything from "messages:" onward is cut off and replaced, which relies on messages
        // being the last section of the shipped file.
        int start = DEFAULTS.indexOf("messages:");
        ResourceWorldSettings settings = parse(config -> config.substring(0, start) + "messages:\n  home-set: \"Saved.\"\n");
        assertEquals("Saved.", settings.messages().get("home-set"));
        // This key is absent from the edited section, so it comes from the defaults file.
        assertEquals("Welcome home.", settings.messages().get("home-teleport-success"));
        assertTrue(rejection(config -> config.substring(0, start) + "messages:\n  home-set:\n    nested: x\n").contains("scalar"));
        // The error names the full key path of the bad gamerule value.
        assertTrue(rejection(config -> config.replace("keep_inventory: false", "keep_inventory: [1]")).contains("gamerules.keep_inventory"));
    }
}
