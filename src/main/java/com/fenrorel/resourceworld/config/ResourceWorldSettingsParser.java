/*
 * Reads the plugin's YAML configuration into one immutable ResourceWorldSettings value and rejects
 * any bad or unsupported entry by throwing ConfigValidationException. The parse method reads each
 * key in a fixed order through small typed getters (requireX, optionalX), hands range checks to
 * ConfigValidation, and pins some options to the single value this build accepts. Missing optional
 * keys fall back to constants, while a required key that is missing or has the wrong type fails at
 * once. The first failure stops parsing, so its message names only that one key.
 */
package com.fenrorel.resourceworld.config;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Holds only static helpers and keeps no state between calls, so parse may be called again for
 * each reload.
 */
public final class ResourceWorldSettingsParser {
    /**
     * The only config-version value parse accepts; a file with no config-version key is treated as
     * having this version.
     */
    private static final int CURRENT_CONFIG_VERSION = 1;
    /**
     * The FREE_* constants are the defaults for keys that may be left out, and also the only
     * values allowed when those keys are present.
     */
    private static final World.Environment FREE_ENVIRONMENT = World.Environment.NORMAL;
    private static final ResourceWorldSettings.SeedPolicy FREE_SEED_POLICY = ResourceWorldSettings.SeedPolicy.RANDOM;
    private static final ResourceWorldSettings.ScheduleType FREE_SCHEDULE_TYPE = ResourceWorldSettings.ScheduleType.WEEKLY;
    private static final boolean FREE_USE_WORLD_SPAWN = true;
    private static final int FREE_MAX_HOMES = 1;
    private static final int DEFAULT_HOME_WARMUP_SECONDS = 5;
    private static final boolean DEFAULT_HOME_CANCEL_ON_MOVE = true;
    private static final boolean DEFAULT_HOME_CANCEL_ON_DAMAGE = true;

    /**
     * Never instantiated; all members are static.
     */
    private ResourceWorldSettingsParser() {}

    public static ResourceWorldSettings parse(
            FileConfiguration config,
            Set<String> protectedWorldNames,
            ZoneId systemDefaultZone) {
        // Delegates with the Bukkit material check, so this entry point is the only one that needs
        // a live Material registry.
        return parse(config, protectedWorldNames, systemDefaultZone, ResourceWorldSettingsParser::isSafePlatformMaterial);
    }

    /**
     * Takes the material check as a parameter so code in the same package can swap it out; every
     * other rule is the same on both paths.
     */
    static ResourceWorldSettings parse(
            FileConfiguration config,
            Set<String> protectedWorldNames,
            ZoneId systemDefaultZone,
            Predicate<String> platformMaterialValidator) {
        // Checked first, so a file with an unsupported version fails on its version before any
        // other key is read.
        int configVersion = optionalInt(config, "config-version", CURRENT_CONFIG_VERSION);
        if (configVersion != CURRENT_CONFIG_VERSION) {
            throw new ConfigValidationException(
                    "config-version " + configVersion + " is not supported by this DratariaResourceWorld build; supported version is " + CURRENT_CONFIG_VERSION + ".");
        }

        // The world name is parsed before the fallback block because fallback.world is compared
        // against it later.
        String worldName = ConfigValidation.validateManagedWorldName(requireString(config, "world.name"), protectedWorldNames);
        World.Environment environment = parseLegacyEnvironment(config);
        ResourceWorldSettings.SeedPolicy seedPolicy = parseLegacySeedPolicy(config);
        double borderSize = ConfigValidation.validateBorderSize(requireNumber(config, "border.size"));
        double borderCenterX = requireNumber(config, "border.center-x");
        double borderCenterZ = requireNumber(config, "border.center-z");
        // border.size must already be validated, because the safety margin is checked against it;
        // rtp range validation further down depends on both values.
        double borderSafetyMargin = ConfigValidation.validateSafetyMargin(requireNumber(config, "border.safety-margin"), borderSize);

        boolean resetEnabled = requireBoolean(config, "reset.enabled");
        ResourceWorldSettings.ScheduleType scheduleType = parseLegacyScheduleType(config);
        DayOfWeek resetDay = ConfigValidation.parseDayOfWeek(requireString(config, "reset.day"));
        LocalTime resetTime = ConfigValidation.parseTime(requireString(config, "reset.time"));
        ZoneId resetZone = ConfigValidation.parseZoneId(requireString(config, "reset.timezone"), systemDefaultZone);
        // The raw YAML list is passed through unchanged; element types and ordering are left to
        // ConfigValidation.normalizeWarningSeconds.
        List<Integer> warningSeconds = ConfigValidation.normalizeWarningSeconds(requireList(config, "reset.warnings-seconds"));

        // Trimmed before the blank check, so a value of only spaces counts as blank.
        String fallbackWorld = requireString(config, "fallback.world").trim();
        if (fallbackWorld.isEmpty()) {
            throw new ConfigValidationException("fallback.world must not be blank.");
        }
        // PRIMARY is matched without regard to case and stored as typed after trimming (for
        // example "primary" stays "primary"); it skips the external-name validation and the
        // self-reference check.
        if (!fallbackWorld.equalsIgnoreCase("PRIMARY")) {
            fallbackWorld = ConfigValidation.validateExternalWorldName("fallback.world", fallbackWorld);
            // Compared case-insensitively, so "Resource" and "resource" count as the same world.
            if (fallbackWorld.equalsIgnoreCase(worldName)) {
                throw new ConfigValidationException("fallback.world cannot point at the managed Resource World.");
            }
        }

        boolean fallbackUseWorldSpawn = optionalBoolean(config, "fallback.use-world-spawn", FREE_USE_WORLD_SPAWN);
        // The key may be absent (default true) or explicitly true; false always fails.
        if (!fallbackUseWorldSpawn) {
            throw new ConfigValidationException(
                    "fallback.use-world-spawn=false is not supported by the Free edition; fallback evacuation uses the validated spawn of the selected world.");
        }

        int arrivalSearchRadius = ConfigValidation.requirePositive("arrival.search-radius", requireInt(config, "arrival.search-radius"));
        boolean emergencyPlatform = requireBoolean(config, "arrival.emergency-platform");
        // Normalised before validation, so " stone " is tested and stored as "STONE".
        String platformMaterial = requireString(config, "arrival.platform-material").trim().toUpperCase(Locale.ROOT);
        if (!platformMaterialValidator.test(platformMaterial)) {
            throw new ConfigValidationException("arrival.platform-material must be a safe, solid block material.");
        }

        boolean homeEnabled = requireBoolean(config, "home.enabled");
        // A missing key becomes 1; any other value, including 0, is rejected.
        int maxHomes = optionalInt(config, "home.max-homes", FREE_MAX_HOMES);
        if (maxHomes != FREE_MAX_HOMES) {
            throw new ConfigValidationException("The Free edition supports exactly one generation-scoped Resource Home per player.");
        }
        int homeWarmupSeconds = optionalInt(config, "home.warmup-seconds", DEFAULT_HOME_WARMUP_SECONDS);
        // Zero is allowed.
        if (homeWarmupSeconds < 0) {
            throw new ConfigValidationException("home.warmup-seconds must be 0 or greater.");
        }
        boolean homeCancelOnMove = optionalBoolean(config, "home.cancel-on-move", DEFAULT_HOME_CANCEL_ON_MOVE);
        boolean homeCancelOnDamage = optionalBoolean(config, "home.cancel-on-damage", DEFAULT_HOME_CANCEL_ON_DAMAGE);

        boolean rtpEnabled = requireBoolean(config, "rtp.enabled");
        // Both radii are read before the range check, which compares them with each other and with
        // the border values parsed above.
        int rtpMinimumRadius = requireInt(config, "rtp.minimum-radius");
        int rtpMaximumRadius = requireInt(config, "rtp.maximum-radius");
        ConfigValidation.validateRtpRange(rtpMinimumRadius, rtpMaximumRadius, borderSize, borderSafetyMargin);
        long rtpCooldownSeconds = ConfigValidation.requireNonNegative("rtp.cooldown-seconds", requireLong(config, "rtp.cooldown-seconds"));
        int rtpWarmupSeconds = requireInt(config, "rtp.warmup-seconds");
        if (rtpWarmupSeconds < 0) {
            throw new ConfigValidationException("rtp.warmup-seconds must be 0 or greater.");
        }
        int rtpMaxAttempts = ConfigValidation.requirePositive("rtp.max-attempts", requireInt(config, "rtp.max-attempts"));
        boolean rtpCancelOnMove = requireBoolean(config, "rtp.cancel-on-move");
        boolean rtpCancelOnDamage = requireBoolean(config, "rtp.cancel-on-damage");
        boolean rtpAllowWater = requireBoolean(config, "rtp.allow-water");

        // Gamerules are read strictly and must exist in the file itself, while messages may come
        // entirely from the configuration defaults.
        return new ResourceWorldSettings(
                new ResourceWorldSettings.WorldSettings(worldName, environment, seedPolicy),
                new ResourceWorldSettings.BorderSettings(borderSize, borderCenterX, borderCenterZ, borderSafetyMargin),
                new ResourceWorldSettings.ResetSettings(
                        resetEnabled,
                        scheduleType,
                        resetDay,
                        resetTime,
                        resetZone,
                        warningSeconds),
                new ResourceWorldSettings.FallbackSettings(fallbackWorld, fallbackUseWorldSpawn),
                new ResourceWorldSettings.ArrivalSettings(
                        arrivalSearchRadius,
                        emergencyPlatform,
                        platformMaterial),
                new ResourceWorldSettings.HomeSettings(
                        homeEnabled,
                        maxHomes,
                        homeWarmupSeconds,
                        homeCancelOnMove,
                        homeCancelOnDamage),
                new ResourceWorldSettings.RtpSettings(
                        rtpEnabled,
                        rtpMinimumRadius,
                        rtpMaximumRadius,
                        rtpCooldownSeconds,
                        rtpWarmupSeconds,
                        rtpMaxAttempts,
                        rtpCancelOnMove,
                        rtpCancelOnDamage,
                        rtpAllowWater),
                readStringMap(config, "gamerules"),
                new ResourceWorldSettings.MessageSettings(readStringMapWithDefaults(config, "messages")));
    }

    /**
     * An absent world.environment yields NORMAL; a present value must parse to a valid Environment
     * and must equal NORMAL, so an unknown name and a valid non-NORMAL name fail with different
     * messages.
     */
    private static World.Environment parseLegacyEnvironment(FileConfiguration config) {
        String configured = optionalString(config, "world.environment");
        if (configured == null) {
            return FREE_ENVIRONMENT;
        }
        World.Environment environment = parseEnvironment(configured);
        if (environment != FREE_ENVIRONMENT) {
            throw new ConfigValidationException("The Free edition supports NORMAL Resource Worlds only.");
        }
        return environment;
    }

    /**
     * Same pattern as parseLegacyEnvironment: absent gives RANDOM, and any other valid policy is
     * rejected.
     */
    private static ResourceWorldSettings.SeedPolicy parseLegacySeedPolicy(FileConfiguration config) {
        String configured = optionalString(config, "world.seed-policy");
        if (configured == null) {
            return FREE_SEED_POLICY;
        }
        ResourceWorldSettings.SeedPolicy seedPolicy = parseSeedPolicy(configured);
        if (seedPolicy != FREE_SEED_POLICY) {
            throw new ConfigValidationException("The Free edition uses a new RANDOM seed for each Resource World generation.");
        }
        return seedPolicy;
    }

    /**
     * Same pattern for reset.schedule: absent gives WEEKLY, and any other valid type is rejected.
     */
    private static ResourceWorldSettings.ScheduleType parseLegacyScheduleType(FileConfiguration config) {
        String configured = optionalString(config, "reset.schedule");
        if (configured == null) {
            return FREE_SCHEDULE_TYPE;
        }
        ResourceWorldSettings.ScheduleType scheduleType = parseScheduleType(configured);
        if (scheduleType != FREE_SCHEDULE_TYPE) {
            throw new ConfigValidationException("The Free edition supports WEEKLY scheduled resets only.");
        }
        return scheduleType;
    }

    /**
     * Material.matchMaterial returns null for an unknown name, which fails here; the block must
     * also be solid and must not appear in the exclusion list below.
     */
    private static boolean isSafePlatformMaterial(String materialName) {
        Material material = Material.matchMaterial(materialName);
        return material != null
                && material.isBlock()
                && material.isSolid()
                && !isUnsafePlatformMaterial(material);
    }

    /**
     * Solid blocks that still pass isSolid but are excluded as platform material.
     */
    private static boolean isUnsafePlatformMaterial(Material material) {
        return switch (material) {
            case CACTUS,
                    MAGMA_BLOCK,
                    CAMPFIRE,
                    SOUL_CAMPFIRE,
                    POWDER_SNOW,
                    WITHER_ROSE -> true;
            default -> false;
        };
    }

    private static World.Environment parseEnvironment(String value) {
        try {
            // Trimmed and upper-cased before valueOf, so " normal " resolves to NORMAL; valueOf
            // throws IllegalArgumentException for an unknown name, which is rethrown with the key
            // named.
            return World.Environment.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new ConfigValidationException("world.environment is not valid.", exception);
        }
    }

    private static ResourceWorldSettings.SeedPolicy parseSeedPolicy(String value) {
        try {
            return ResourceWorldSettings.SeedPolicy.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new ConfigValidationException("world.seed-policy is not valid.", exception);
        }
    }

    private static ResourceWorldSettings.ScheduleType parseScheduleType(String value) {
        try {
            return ResourceWorldSettings.ScheduleType.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new ConfigValidationException("reset.schedule is not valid.", exception);
        }
    }

    /**
     * A missing key and a non-string value (such as a number or a list) both fail with the same
     * message.
     */
    private static String requireString(FileConfiguration config, String path) {
        Object raw = config.get(path);
        if (raw instanceof String value) {
            return value;
        }
        throw new ConfigValidationException(path + " must be a string.");
    }

    /**
     * Returns null only when the key is absent; any present value that is not a string still
     * fails.
     */
    private static String optionalString(FileConfiguration config, String path) {
        Object raw = config.get(path);
        if (raw == null) {
            return null;
        }
        if (raw instanceof String value) {
            return value;
        }
        throw new ConfigValidationException(path + " must be a string.");
    }

    /**
     * Only a YAML boolean is accepted; the string "true" is rejected.
     */
    private static boolean requireBoolean(FileConfiguration config, String path) {
        Object raw = config.get(path);
        if (raw instanceof Boolean value) {
            return value;
        }
        throw new ConfigValidationException(path + " must be true or false.");
    }

    private static boolean optionalBoolean(FileConfiguration config, String path, boolean defaultValue) {
        Object raw = config.get(path);
        if (raw == null) {
            return defaultValue;
        }
        if (raw instanceof Boolean value) {
            return value;
        }
        throw new ConfigValidationException(path + " must be true or false.");
    }

    /**
     * Any Number type is accepted, so 5 and 5.0 both pass; the whole-number check is done in
     * toInt.
     */
    private static int requireInt(FileConfiguration config, String path) {
        Object raw = config.get(path);
        if (raw instanceof Number number) {
            return toInt(path, number);
        }
        throw new ConfigValidationException(path + " must be a whole number.");
    }

    private static int optionalInt(FileConfiguration config, String path, int defaultValue) {
        Object raw = config.get(path);
        if (raw == null) {
            return defaultValue;
        }
        if (raw instanceof Number number) {
            return toInt(path, number);
        }
        throw new ConfigValidationException(path + " must be a whole number.");
    }

    /**
     * Comparing the double form with the truncated int catches both fractions and overflow. For
     * 2.5, intValue is 2 and 2.5 != 2, so it fails. For 3000000000, intValue wraps to -1294967296,
     * which differs from 3.0E9, so it fails. NaN and infinity are caught by isFinite first.
     */
    private static int toInt(String path, Number number) {
        double numeric = number.doubleValue();
        int value = number.intValue();
        if (!Double.isFinite(numeric) || numeric != value) {
            throw new ConfigValidationException(path + " must be a whole number.");
        }
        return value;
    }

    /**
     * Uses the same whole-number test as toInt but with long, so cooldowns beyond the int range
     * are accepted; 1.5 still fails because longValue gives 1.
     */
    private static long requireLong(FileConfiguration config, String path) {
        Object raw = config.get(path);
        if (raw instanceof Number number) {
            double numeric = number.doubleValue();
            long value = number.longValue();
            if (!Double.isFinite(numeric) || numeric != value) {
                throw new ConfigValidationException(path + " must be a whole number.");
            }
            return value;
        }
        throw new ConfigValidationException(path + " must be a whole number.");
    }

    /**
     * Fractions are allowed; only NaN and infinities are refused.
     */
    private static double requireNumber(FileConfiguration config, String path) {
        Object raw = config.get(path);
        if (raw instanceof Number number) {
            double value = number.doubleValue();
            if (!Double.isFinite(value)) {
                throw new ConfigValidationException(path + " must be finite.");
            }
            return value;
        }
        throw new ConfigValidationException(path + " must be numeric.");
    }

    /**
     * Only checks that the value is a list; elements are not inspected here.
     */
    private static List<?> requireList(FileConfiguration config, String path) {
        Object raw = config.get(path);
        if (raw instanceof List<?> list) {
            return list;
        }
        throw new ConfigValidationException(path + " must be a list.");
    }

    /**
     * Defaults are copied first and file values second, so a key in the file overrides the default
     * of the same name while default keys missing from the file are kept. It fails only when both
     * sources together give no entries, including the case where the file section exists but is
     * empty and there are no defaults.
     */
    private static Map<String, String> readStringMapWithDefaults(FileConfiguration config, String path) {
        Map<String, String> values = new LinkedHashMap<>();
        Configuration defaults = config.getDefaults();
        // Checked first because readStringMap throws when the section is missing.
        if (defaults != null && defaults.getConfigurationSection(path) != null) {
            values.putAll(readStringMap(defaults, path));
        }
        if (config.getConfigurationSection(path) != null) {
            values.putAll(readStringMap(config, path));
        }
        if (values.isEmpty()) {
            throw new ConfigValidationException(path + " must be a configuration section.");
        }
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // insertion order built above is not kept.
        return Map.copyOf(values);
    }

    /**
     * Accepts any ConfigurationSection so the same code can read both the file and its defaults.
     */
    private static Map<String, String> readStringMap(ConfigurationSection config, String path) {
        ConfigurationSection section = config.getConfigurationSection(path);
        if (section == null) {
            throw new ConfigValidationException(path + " must be a configuration section.");
        }
        Map<String, String> values = new LinkedHashMap<>();
        // getKeys(false) lists only direct children, so a nested section appears as a non-scalar
        // value and fails the check below.
        for (String key : section.getKeys(false)) {
            Object raw = section.get(key);
            if (raw instanceof String || raw instanceof Boolean || raw instanceof Number) {
                // Booleans and numbers are stored as text, so true becomes "true" and 20 becomes
                // "20".
                values.put(key, String.valueOf(raw));
                continue;
            }
            throw new ConfigValidationException(path + "." + key + " must be a scalar value.");
        }
        return Map.copyOf(values);
    }
}
