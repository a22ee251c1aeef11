// Stand-in for the Paper API (io.papermc.paper.plugin.configuration.PluginMeta); not the real library.
package io.papermc.paper.plugin.configuration;

import java.util.List;

import org.bukkit.permissions.Permission;

public interface PluginMeta {

    String getName();

    default String getDisplayName() {
        return getName() + " v" + getVersion();
    }

    String getMainClass();

    String getVersion();

    List<String> getPluginDependencies();

    List<Permission> getPermissions();
}
