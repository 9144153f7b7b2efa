/* A plain stand-in for the server API: a task run on the main thread, counted in ticks of 1/20 s. */
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

public abstract class BukkitRunnable implements Runnable {

    private BukkitTask task;

    /** Runs once, after delay ticks. */
    public BukkitTask runTaskLater(JavaPlugin plugin, long delay) {
        return task = StandInServer.get().schedule(this, delay, 0);
    }

    /** Runs after delay ticks, then every period ticks until cancelled. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        return task = StandInServer.get().schedule(this, delay, period);
    }

    /** Stops the task, from inside run() or outside. */
    public void cancel() {
        if (task != null) task.cancel();
    }
}
