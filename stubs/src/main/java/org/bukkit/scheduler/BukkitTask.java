package org.bukkit.scheduler;

/** Stand-in for Bukkit's BukkitTask: a task queued on the main thread, until it is cancelled. */
public class BukkitTask {
    final Runnable task;
    final long period;
    long nextTick;
    volatile boolean cancelled;

    BukkitTask(Runnable task, long nextTick, long period) {
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
