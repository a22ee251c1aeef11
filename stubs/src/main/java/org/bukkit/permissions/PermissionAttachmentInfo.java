// Stand-in for the Bukkit API (org.bukkit.permissions.PermissionAttachmentInfo); not the real library.
package org.bukkit.permissions;

import org.jetbrains.annotations.Nullable;

/**
 * Unlike Bukkit, there are no getters for the permissible or the attachment.
 */
public class PermissionAttachmentInfo {

    private final Permissible permissible;
    private final String permission;
    private final PermissionAttachment attachment;
    private final boolean value;

    public PermissionAttachmentInfo(Permissible permissible, String permission,
                                    @Nullable PermissionAttachment attachment, boolean value) {
        this.permissible = permissible;
        this.permission = permission;
        this.attachment = attachment;
        this.value = value;
    }

    public String getPermission() {
        return permission;
    }

    public boolean getValue() {
        return value;
    }
}
