/*
 * Immutable settings tree: a top-level record holds one nested record per config section, plus
 * gamerule and message maps. Compact constructors reject null required components and copy maps
 * and lists into unmodifiable collections, so later edits to the caller's collections do not leak
 * in. Secondary constructors fill defaults for optional parts: unrestricted Y bounds and a zero
 * minimum world-origin radius. Some sections enforce their own invariants, while BorderSettings
 * and HomeSettings accept their values unchecked here.
 */
package com.fenrorel.resourceworld.config;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.World;

/**
 * Immutable configuration snapshot used by the plugin at runtime.
 */
public record ResourceWorldSettings(
        WorldSettings world,
        BorderSettings border,
        ResetSettings reset,
        FallbackSettings fallback,
        ArrivalSettings arrival,
        SafetySettings safety,
        HomeSettings home,
        RtpSettings rtp,
        Map<String, String> gamerules,
        MessageSettings messages
) {

    public ResourceWorldSettings {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(border, "border");
        Objects.requireNonNull(reset, "reset");
        Objects.requireNonNull(fallback, "fallback");
        Objects.requireNonNull(arrival, "arrival");
        // Only safety tolerates null: it is mapped to unrestricted, so a missing safety section
        // means no Y limit rather than a failure.
        safety = safety == null ? SafetySettings.unrestricted() : safety;
        Objects.requireNonNull(home, "home");
        Objects.requireNonNull(rtp, "rtp");
        // Map.copyOf also throws on null keys or values, so every gamerule entry must be non-null.
        gamerules = Map.copyOf(Objects.requireNonNull(gamerules, "gamerules"));
        Objects.requireNonNull(messages, "messages");
    }

    /** Creates settings without Y safety bounds. */
    public ResourceWorldSettings(
            WorldSettings world,
            BorderSettings border,
            ResetSettings reset,
            FallbackSettings fallback,
            ArrivalSettings arrival,
            HomeSettings home,
            RtpSettings rtp,
            Map<String, String> gamerules,
            MessageSettings messages
    ) {
        // Delegates with unrestricted safety bounds, inserted between arrival and home to match
        // the canonical component order.
        this(world, border, reset, fallback, arrival, SafetySettings.unrestricted(), home, rtp,
                gamerules, messages);
    }

    /** Seed selection for the managed world. */
    public enum SeedPolicy {
        RANDOM
    }

    /** Reset schedule kinds. */
    public enum ScheduleType {
        WEEKLY
    }

    /**
     * All three components are required; the environment uses the Bukkit world environment enum.
     */
    public record WorldSettings(String name, World.Environment environment, SeedPolicy seedPolicy) {
        public WorldSettings {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(environment, "environment");
            Objects.requireNonNull(seedPolicy, "seedPolicy");
        }
    }

    public record BorderSettings(double size, double centerX, double centerZ, double safetyMargin) {
    }

    /**
     * The enabled flag is not checked against the other fields, so a disabled schedule must still
     * supply a day, time, zone and warnings list.
     */
    public record ResetSettings(
            boolean enabled,
            ScheduleType scheduleType,
            DayOfWeek day,
            LocalTime time,
            ZoneId zoneId,
            List<Integer> warningsSeconds
    ) {
        public ResetSettings {
            Objects.requireNonNull(scheduleType, "scheduleType");
            Objects.requireNonNull(day, "day");
            Objects.requireNonNull(time, "time");
            Objects.requireNonNull(zoneId, "zoneId");
            // List.copyOf rejects null elements and makes the stored list unmodifiable.
            warningsSeconds = List.copyOf(Objects.requireNonNull(warningsSeconds, "warningsSeconds"));
        }
    }

    public record FallbackSettings(String worldSelector, boolean useWorldSpawn) {
        public FallbackSettings {
            Objects.requireNonNull(worldSelector, "worldSelector");
        }
    }

    public record ArrivalSettings(int searchRadius, boolean emergencyPlatform, String platformMaterial) {
        public ArrivalSettings {
            Objects.requireNonNull(platformMaterial, "platformMaterial");
        }
    }

    /**
     * Optional Y bounds; both are present or both are absent, and absent bounds
     * apply no limit.
     */
    public record SafetySettings(Optional<Integer> minimumY, Optional<Integer> maximumY) {
        public SafetySettings {
            // Null Optionals are normalized to empty before the pairing check, so (null, null)
            // behaves like unrestricted.
            minimumY = minimumY == null ? Optional.empty() : minimumY;
            maximumY = maximumY == null ? Optional.empty() : maximumY;
            if (minimumY.isPresent() != maximumY.isPresent()) {
                throw new IllegalArgumentException("Safety Y bounds must either both be present or both be absent.");
            }
            // Equal bounds are allowed and permit a single Y level: bounded(64, 64) passes, while
            // bounded(70, 64) throws.
            if (minimumY.isPresent() && minimumY.orElseThrow() > maximumY.orElseThrow()) {
                throw new IllegalArgumentException("Safety minimum Y cannot exceed maximum Y.");
            }
        }

        public static SafetySettings unrestricted() {
            return new SafetySettings(Optional.empty(), Optional.empty());
        }

        public static SafetySettings bounded(int minimumY, int maximumY) {
            return new SafetySettings(Optional.of(minimumY), Optional.of(maximumY));
        }

        /**
         * Because of the pairing invariant, checking minimumY alone is enough to know whether both
         * bounds are present.
         */
        public boolean bounded() {
            return minimumY.isPresent();
        }
    }

    public record HomeSettings(
            boolean enabled,
            int maxHomes,
            int warmupSeconds,
            boolean cancelOnMove,
            boolean cancelOnDamage
    ) {
    }

    public record RtpSettings(
            boolean enabled,
            int minimumRadius,
            int maximumRadius,
            long cooldownSeconds,
            int warmupSeconds,
            int maxAttempts,
            boolean cancelOnMove,
            boolean cancelOnDamage,
            boolean allowWater,
            int minimumWorldOriginRadius
    ) {
        public RtpSettings {
            // Only the origin radius is checked in this constructor, and zero is allowed.
            if (minimumWorldOriginRadius < 0) {
                throw new IllegalArgumentException("minimumWorldOriginRadius must be 0 or greater.");
            }
        }

        /** Creates settings with no minimum world-origin radius. */
        public RtpSettings(
                boolean enabled,
                int minimumRadius,
                int maximumRadius,
                long cooldownSeconds,
                int warmupSeconds,
                int maxAttempts,
                boolean cancelOnMove,
                boolean cancelOnDamage,
                boolean allowWater
        ) {
            // Passes 0, the smallest value the canonical constructor accepts.
            this(enabled, minimumRadius, maximumRadius, cooldownSeconds, warmupSeconds, maxAttempts,
                    cancelOnMove, cancelOnDamage, allowWater, 0);
        }
    }

    /** Copied message templates; missing keys yield an empty string. */
    public record MessageSettings(Map<String, String> values) {
        public MessageSettings {
            // Copying makes the templates unmodifiable and rejects null keys or values.
            values = Map.copyOf(Objects.requireNonNull(values, "values"));
        }

        /**
         * Returns the stored template as is; no placeholder substitution happens here.
         */
        public String get(String key) {
            return values.getOrDefault(key, "");
        }
    }
}
