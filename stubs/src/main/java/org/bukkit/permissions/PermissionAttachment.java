// Stand-in for the Bukkit API (org.bukkit.permissions.PermissionAttachment); not the real library.
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public class PermissionAttachment {

    private final Plugin plugin;
    private final Permissible permissible;

    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        this.plugin = plugin;
        this.permissible = permissible;
    }
}
