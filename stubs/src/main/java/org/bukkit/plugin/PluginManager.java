// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager); not the real library.
package org.bukkit.plugin;

import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.jetbrains.annotations.Nullable;

public interface PluginManager {

    @Nullable Plugin getPlugin(String name);

    void callEvent(Event event) throws IllegalStateException;

    void registerEvents(Listener listener, Plugin plugin);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);

    @Nullable Permission getPermission(String name);

    void addPermission(Permission perm);

    Set<Permission> getPermissions();
}
