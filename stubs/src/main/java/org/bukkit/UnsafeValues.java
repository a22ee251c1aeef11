// Stand-in for the Bukkit API (org.bukkit.UnsafeValues); not the real library.
package org.bukkit;

public interface UnsafeValues {

    int getDataVersion();
}
