// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer); not the real library.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;
import org.jetbrains.annotations.Nullable;

public interface OfflinePlayer extends ServerOperator {

    boolean isOnline();

    @Nullable String getName();

    UUID getUniqueId();

    @Nullable Player getPlayer();

    boolean hasPlayedBefore();
}
