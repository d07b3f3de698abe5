// Stand-in for the Paper server API (no registry serves it here).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A final class here; in Bukkit, BukkitTask is an interface.
 */
public final class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final long period;
    final long order;
    long dueTick;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long dueTick, long period, long order) {
        this.owner = owner;
        this.task = task;
        this.dueTick = dueTick;
        this.period = period;
        this.order = order;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
