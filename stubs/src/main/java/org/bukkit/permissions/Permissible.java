// Stand-in for the Bukkit API (org.bukkit.permissions.Permissible); not the real library.
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);

    void recalculatePermissions();

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
