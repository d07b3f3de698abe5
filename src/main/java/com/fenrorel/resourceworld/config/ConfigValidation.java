/*
 * Static checks that each take one raw configuration value and either return it in normalized form
 * (trimmed, parsed, deduplicated or sorted) or throw ConfigValidationException with a message
 * naming the config path. Some checks depend on values validated earlier: the safety margin needs
 * the border size, and the random-teleport range needs both. Callers must therefore validate
 * border size first, then the margin, then the range.
 */
package com.fenrorel.resourceworld.config;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Pure validation helpers for configuration values.
 */
public final class ConfigValidation {

    /**
     * Managed names allow only lowercase letters, so "Resource" is rejected here but accepted by
     * the external-name pattern below.
     */
    private static final Pattern MANAGED_WORLD_NAME_PATTERN = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern EXTERNAL_WORLD_NAME_PATTERN = Pattern.compile("[A-Za-z0-9._-]+");
    private static final double MIN_WORLD_BORDER_SIZE = 1.0D;
    private static final double MAX_WORLD_BORDER_SIZE = 59_999_968.0D;

    private ConfigValidation() {
    }

    /**
     * Trims before matching, so "  mining  " returns "mining". The protected-name comparison
     * ignores case and skips null entries, so a protected "Mining" also rejects "mining".
     */
    public static String validateManagedWorldName(String value, Collection<String> protectedWorldNames) {
        if (value == null || value.isBlank()) {
            throw new ConfigValidationException("world.name must not be blank.");
        }

        String trimmed = value.trim();
        // Names made only of dots pass the character pattern, so they are rejected explicitly.
        if (trimmed.equals(".") || trimmed.equals("..")
                || !MANAGED_WORLD_NAME_PATTERN.matcher(trimmed).matches()) {
            throw new ConfigValidationException(
                    "world.name may contain only lowercase letters, numbers, periods, underscores, and hyphens.");
        }
        String normalized = trimmed.toLowerCase(Locale.ROOT);
        for (String protectedName : protectedWorldNames) {
            if (protectedName != null && normalized.equals(protectedName.toLowerCase(Locale.ROOT))) {
                throw new ConfigValidationException("world.name points at a protected/default server world: " + trimmed);
            }
        }
        return trimmed;
    }

    /**
     * Applies the same rules as managed names, except that uppercase is allowed and no protected
     * list is checked. The path is used only in error messages.
     */
    public static String validateExternalWorldName(String path, String value) {
        if (value == null || value.isBlank()) {
            throw new ConfigValidationException(path + " must not be blank.");
        }

        String trimmed = value.trim();
        if (trimmed.equals(".") || trimmed.equals("..")
                || !EXTERNAL_WORLD_NAME_PATTERN.matcher(trimmed).matches()) {
            throw new ConfigValidationException(path
                    + " may contain only letters, numbers, periods, underscores, and hyphens.");
        }
        return trimmed;
    }

    public static double validateBorderSize(double value) {
        // NaN and infinities are caught by isFinite first, because every comparison with NaN is
        // false and the range checks alone would let it through.
        if (!Double.isFinite(value) || value < MIN_WORLD_BORDER_SIZE || value > MAX_WORLD_BORDER_SIZE) {
            throw new ConfigValidationException("border.size must be at least 1 and no larger than 59999968.");
        }
        return value;
    }

    public static double validateSafetyMargin(double value, double borderSize) {
        // The margin must be strictly below half the border: a size of 1000 gives a radius of 500,
        // so 499.5 passes and 500 fails.
        double radius = borderSize / 2.0D;
        if (!Double.isFinite(value) || value < 0.0D || value >= radius) {
            throw new ConfigValidationException(
                    "border.safety-margin must be non-negative and smaller than half of border.size.");
        }
        return value;
    }

    /**
     * Example: a size of 1000 and a margin of 16 leave a usable radius of 484, so a maximum of 484
     * passes and 485 fails. The minimum may be 0, but the maximum must be strictly greater than
     * it.
     */
    public static void validateRtpRange(int minimumRadius, int maximumRadius, double borderSize, double safetyMargin) {
        if (minimumRadius < 0) {
            throw new ConfigValidationException("rtp.minimum-radius must be 0 or greater.");
        }
        if (maximumRadius <= minimumRadius) {
            throw new ConfigValidationException("rtp.maximum-radius must be greater than rtp.minimum-radius.");
        }
        double usableRadius = (borderSize / 2.0D) - safetyMargin;
        if (maximumRadius > usableRadius) {
            throw new ConfigValidationException(
                    "rtp.maximum-radius exceeds the playable border radius after the configured safety margin.");
        }
    }

    /**
     * Zero is rejected here, unlike requireNonNegative, which accepts it.
     */
    public static int requirePositive(String path, int value) {
        if (value <= 0) {
            throw new ConfigValidationException(path + " must be a positive whole number.");
        }
        return value;
    }

    public static long requireNonNegative(String path, long value) {
        if (value < 0L) {
            throw new ConfigValidationException(path + " must be 0 or greater.");
        }
        return value;
    }

    public static DayOfWeek parseDayOfWeek(String value) {
        if (value == null || value.isBlank()) {
            throw new ConfigValidationException("reset.day must not be blank.");
        }
        try {
            // Accepts only full English day names, in any case: "monday" yields MONDAY, while
            // "Mon" fails.
            return DayOfWeek.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new ConfigValidationException("reset.day must be a weekday such as SUNDAY or MONDAY.", exception);
        }
    }

    public static LocalTime parseTime(String value) {
        if (value == null || value.isBlank()) {
            throw new ConfigValidationException("reset.time must not be blank.");
        }
        try {
            // Uses the ISO local time format, so "04:00" and "04:00:30" parse while "4:00" fails.
            return LocalTime.parse(value.trim());
        } catch (DateTimeParseException exception) {
            throw new ConfigValidationException("reset.time must use 24-hour HH:mm format, for example 04:00.", exception);
        }
    }

    public static ZoneId parseZoneId(String value, ZoneId systemDefault) {
        if (value == null || value.isBlank()) {
            throw new ConfigValidationException("reset.timezone must not be blank.");
        }
        // "system" in any case returns the supplied default zone rather than reading the JVM's, so
        // the caller chooses what SYSTEM means.
        if (value.trim().equalsIgnoreCase("SYSTEM")) {
            return systemDefault;
        }
        try {
            // ZoneId.of reports bad IDs with DateTimeException subclasses, all of which are
            // RuntimeExceptions and are caught here.
            return ZoneId.of(value.trim());
        } catch (RuntimeException exception) {
            throw new ConfigValidationException("reset.timezone is not a valid Java timezone ID.", exception);
        }
    }

    /**
     * Example: [60, 300, 60, 10] yields the unmodifiable list [300, 60, 10]; an empty list yields
     * an empty list.
     */
    public static List<Integer> normalizeWarningSeconds(List<?> rawValues) {
        if (rawValues == null) {
            throw new ConfigValidationException("reset.warnings-seconds must be a list.");
        }

        Set<Integer> unique = new LinkedHashSet<>();
        for (Object raw : rawValues) {
            if (!(raw instanceof Number number)) {
                throw new ConfigValidationException("reset.warnings-seconds may contain only whole numbers.");
            }
            double numeric = number.doubleValue();
            // Comparing the double with its int conversion rejects fractions such as 1.5 (which
            // converts to 1) and values outside int range, whose int conversion no longer equals
            // the double.
            int seconds = number.intValue();
            if (!Double.isFinite(numeric) || numeric != seconds || seconds <= 0) {
                throw new ConfigValidationException("reset.warnings-seconds values must be positive whole numbers.");
            }
            // The linked set drops duplicates before sorting.
            unique.add(seconds);
        }

        List<Integer> normalized = new ArrayList<>(unique);
        // Descending order puts the largest number of seconds first.
        normalized.sort(Comparator.reverseOrder());
        return List.copyOf(normalized);
    }
}
