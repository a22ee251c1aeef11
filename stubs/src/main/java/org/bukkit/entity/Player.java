// Stand-in for the Bukkit API (org.bukkit.entity.Player); not the real library.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public interface Player extends HumanEntity, OfflinePlayer {

    @Override
    String getName();

    Component displayName();

    void displayName(@Nullable Component displayName);

    Component playerListName();

    void playerListName(@Nullable Component name);

    @Nullable InetSocketAddress getAddress();

    void kick(@Nullable Component message);

    void kick(@Nullable Component message, PlayerKickEvent.Cause cause);

    void chat(String msg);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    boolean canSee(Player player);
}
