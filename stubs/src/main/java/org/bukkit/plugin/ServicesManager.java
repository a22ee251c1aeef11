// Stand-in for the Bukkit API (org.bukkit.plugin.ServicesManager); not the real library.
package org.bukkit.plugin;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    void unregister(Object provider);
}
