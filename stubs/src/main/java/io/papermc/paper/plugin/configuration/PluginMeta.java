// Stand-in for the Paper API (io.papermc.paper.plugin.configuration.PluginMeta); not the real library.
package io.papermc.paper.plugin.configuration;

import java.util.List;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.jetbrains.annotations.Nullable;

public interface PluginMeta {

    String getName();

    default String getDisplayName() {
        return getName() + " v" + getVersion();
    }

    String getMainClass();

    String getVersion();

    @Nullable String getLoggerPrefix();

    List<String> getPluginDependencies();

    List<String> getPluginSoftDependencies();

    List<String> getAuthors();

    @Nullable String getDescription();

    List<Permission> getPermissions();

    PermissionDefault getPermissionDefault();

    @Nullable String getAPIVersion();
}
