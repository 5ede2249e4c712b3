package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's scheduler: tasks run on the stand-in server's main thread, in the order
 * they were queued, when their tick comes. Tasks may be queued from any thread.
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs the task on the next tick. */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, 0);
    }

    /** Runs the task after delay ticks, then every period ticks (once when period is 0). */
    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask queued = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        tasks.add(queued);
        return queued;
    }

    /** Runs one tick: every task whose tick has come. Called by the main thread alone. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            tasks.removeIf(t -> t.cancelled);
            due = tasks.stream().filter(t -> t.nextTick <= currentTick).toList();
        }
        for (BukkitTask t : due) {
            if (t.cancelled) {
                continue;
            }
            try {
                t.task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                if (t.period > 0) {
                    t.nextTick += t.period;
                } else {
                    tasks.remove(t);
                }
            }
        }
    }
}
