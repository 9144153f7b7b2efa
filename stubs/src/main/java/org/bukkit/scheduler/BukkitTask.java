/* A plain stand-in for the server API: a task on the stand-in server's scheduler. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();

    boolean isCancelled();
}
