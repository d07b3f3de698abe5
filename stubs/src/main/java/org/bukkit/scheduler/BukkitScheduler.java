// Stand-in for the Paper server API (no registry serves it here).
// Tasks run on the server thread between ticks. Tests advance ticks directly; the console runs 20
// ticks a second.
package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Logger logger;
    private final PriorityQueue<BukkitTask> queue = new PriorityQueue<>(
            Comparator.comparingLong((BukkitTask task) -> task.dueTick).thenComparingLong(task -> task.order));
    private long currentTick;
    private long created;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    public void cancelTasks(Plugin plugin) {
        queue.stream().filter(task -> task.owner == plugin).forEach(BukkitTask::cancel);
    }

    /** Runs every task that falls due within the next ticks, in order, skipping idle ticks. */
    public void advance(long ticks) {
        long target = currentTick + ticks;
        while (!queue.isEmpty() && queue.peek().dueTick <= target) {
            BukkitTask task = queue.poll();
            currentTick = Math.max(currentTick, task.dueTick);
            if (task.isCancelled()) {
                continue;
            }
            try {
                task.task.run();
            } catch (RuntimeException exception) {
                logger.log(Level.WARNING, "A scheduled task threw an exception", exception);
            }
            if (task.period > 0L && !task.isCancelled()) {
                task.dueTick += task.period;
                queue.add(task);
            }
        }
        currentTick = target;
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay), period, created++);
        queue.add(scheduled);
        return scheduled;
    }
}
