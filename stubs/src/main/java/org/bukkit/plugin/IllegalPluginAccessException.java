// Stand-in for the Bukkit API (org.bukkit.plugin.IllegalPluginAccessException); not the real library.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
