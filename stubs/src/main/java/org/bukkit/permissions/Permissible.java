// Stand-in for the Bukkit API (org.bukkit.permissions.Permissible); not the real library.
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible extends ServerOperator {
    boolean isPermissionSet(String name);

    boolean isPermissionSet(Permission perm);

    boolean hasPermission(String name);

    boolean hasPermission(Permission perm);

    void recalculatePermissions();

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
