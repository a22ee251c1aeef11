// Stand-in for the Bukkit API (org.bukkit.event.Cancellable); not the real library.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
