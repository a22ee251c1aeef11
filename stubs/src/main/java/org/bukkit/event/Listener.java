// Stand-in for the Bukkit API (org.bukkit.event.Listener); not the real library.
package org.bukkit.event;

public interface Listener {
}
