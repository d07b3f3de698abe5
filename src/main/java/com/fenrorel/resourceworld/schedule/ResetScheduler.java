/*
 * Runs the reset schedule on the Bukkit scheduler. schedule cancels anything already armed, stores
 * the settings and callbacks, arms one-shot tasks for the pending warnings and the reset, and
 * records a wall-clock and nanoTime anchor. A repeating monitor compares the two clocks each
 * period. On drift it either fires the reset at once or re-arms from the new time. All state is
 * guarded by this instance's monitor lock, and cancelInternal returns it to the all-null idle
 * form.
 */
package com.fenrorel.resourceworld.schedule;

import com.fenrorel.resourceworld.config.ResourceWorldSettings;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntConsumer;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Paper task wrapper around {@link ResetScheduleCalculator}. */
public final class ResetScheduler {
    /**
     * 1200 ticks, which is one minute at the nominal 20 ticks per second.
     */
    private static final long CLOCK_MONITOR_PERIOD_TICKS = 20L * 60L;
    /**
     * Wall-clock changes of up to five seconds are ignored, so small corrections do not re-arm the
     * tasks.
     */
    private static final Duration CLOCK_DRIFT_TOLERANCE = Duration.ofSeconds(5);

    private final JavaPlugin plugin;
    private final ResetScheduleCalculator calculator;
    /**
     * One-shot tasks for the current plan: one per pending warning, then the reset trigger.
     */
    private final List<BukkitTask> timedTasks = new ArrayList<>();
    private BukkitTask clockMonitorTask;
    private ResetScheduleCalculator.ResetSchedulePlan activePlan;
    private ResourceWorldSettings.ResetSettings activeSettings;
    private IntConsumer warningConsumer;
    private Runnable resetTrigger;
    private Instant anchoredWallClock;
    private long anchoredNanoTime;

    public ResetScheduler(JavaPlugin plugin, ResetScheduleCalculator calculator) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.calculator = Objects.requireNonNull(calculator, "calculator");
    }

    /** Cancels any existing schedule and arms warnings and the trigger for the next reset boundary. */
    public synchronized Optional<ResetScheduleCalculator.ResetSchedulePlan> schedule(
        ResourceWorldSettings.ResetSettings settings,
        Instant now,
        IntConsumer warningConsumer,
        Runnable resetTrigger) {
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(now, "now");
        Objects.requireNonNull(warningConsumer, "warningConsumer");
        Objects.requireNonNull(resetTrigger, "resetTrigger");

        // Cancelling first means a disabled config also clears any schedule that was armed before.
        cancelInternal();
        if (!settings.enabled()) {
            return Optional.empty();
        }

        activeSettings = settings;
        this.warningConsumer = warningConsumer;
        this.resetTrigger = resetTrigger;
        // The anchor is taken after arming, from the same now, so drift is measured from the
        // instant the delays were computed.
        armTimedTasks(now);
        reanchor(now);

        clockMonitorTask = plugin.getServer().getScheduler().runTaskTimer(
            plugin,
            this::checkClockDrift,
            CLOCK_MONITOR_PERIOD_TICKS,
            CLOCK_MONITOR_PERIOD_TICKS);
        return Optional.of(activePlan);
    }

    public synchronized Optional<ResetScheduleCalculator.ResetSchedulePlan> activePlan() {
        return Optional.ofNullable(activePlan);
    }

    public synchronized void cancel() {
        cancelInternal();
    }

    private synchronized void checkClockDrift() {
        // Any null here means cancel has run or nothing was scheduled, so a monitor tick that
        // races a cancel does nothing.
        if (activePlan == null || activeSettings == null || warningConsumer == null || resetTrigger == null || anchoredWallClock == null) {
            return;
        }
        Instant now = Instant.now();
        long nowNanos = System.nanoTime();
        if (!ClockDriftDetector.hasDrifted(anchoredWallClock, anchoredNanoTime, now, nowNanos, CLOCK_DRIFT_TOLERANCE)) {
            return;
        }

        Instant scheduledReset = activePlan.resetAt().toInstant();
        if (!now.isBefore(scheduledReset)) {
            // The wall clock has moved past the reset instant: drop the remaining
            // schedule and run the reset trigger once.
            Runnable dueTrigger = resetTrigger;
            plugin.getLogger().warning("Resource World wall clock moved past the scheduled reset instant; the reset is being treated as due now.");
            // cancelInternal nulls resetTrigger, which is why the trigger was copied to dueTrigger
            // first; cancelling also stops the monitor and the old one-shot reset task.
            cancelInternal();
            dueTrigger.run();
            return;
        }

        // Only the one-shot tasks are replaced; the monitor keeps running and the new anchor
        // becomes its baseline.
        cancelTimedTasks();
        armTimedTasks(now);
        reanchor(now);
        plugin.getLogger().info("Resource World wall clock change detected; weekly reset tasks were re-armed from the current time.");
    }

    private void armTimedTasks(Instant now) {
        ResetScheduleCalculator.ResetSchedulePlan plan = calculator.plan(activeSettings, now);
        for (ResetScheduleCalculator.ResetWarning warning : plan.warnings()) {
            // Delays are counted from now; plan has already dropped warnings whose instant has
            // passed.
            long delayTicks = SchedulerTiming.delayTicks(now, warning.fireAt());
            timedTasks.add(plugin.getServer().getScheduler().runTaskLater(
                plugin,
                () -> warningConsumer.accept(warning.secondsBeforeReset()),
                delayTicks));
        }
        timedTasks.add(plugin.getServer().getScheduler().runTaskLater(
            plugin,
            resetTrigger,
            SchedulerTiming.delayTicks(now, plan.resetAt().toInstant())));
        // activePlan is set only after every task is queued, so schedule returns the plan that
        // matches the armed timers.
        activePlan = plan;
    }

    private void reanchor(Instant now) {
        anchoredWallClock = now;
        anchoredNanoTime = System.nanoTime();
    }

    private void cancelTimedTasks() {
        for (BukkitTask task : timedTasks) {
            task.cancel();
        }
        timedTasks.clear();
    }

    /**
     * Runs even when nothing is armed, because the task list may be empty and clockMonitorTask is
     * null-checked.
     */
    private void cancelInternal() {
        cancelTimedTasks();
        if (clockMonitorTask != null) {
            clockMonitorTask.cancel();
            clockMonitorTask = null;
        }
        activePlan = null;
        activeSettings = null;
        warningConsumer = null;
        resetTrigger = null;
        anchoredWallClock = null;
        anchoredNanoTime = 0L;
    }
}
