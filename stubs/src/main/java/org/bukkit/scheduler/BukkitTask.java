// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitTask); not the real library.
package org.bukkit.scheduler;

public interface BukkitTask {
    boolean isCancelled();

    void cancel();
}
