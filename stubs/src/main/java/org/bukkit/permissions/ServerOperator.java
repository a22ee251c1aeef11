// Stand-in for the Bukkit API (org.bukkit.permissions.ServerOperator); not the real library.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();

    void setOp(boolean value);
}
