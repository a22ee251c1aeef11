// Stand-in for the Paper API (com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent); not the real library.
package com.destroystokyo.paper.event.player;

import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * The address is stored, but this stub has no getter for it, unlike Paper, which offers
 * getIpAddress().
 */
public class PlayerConnectionCloseEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerUniqueId;
    private final String playerName;
    private final InetAddress ipAddress;

    public PlayerConnectionCloseEvent(UUID playerUniqueId, String playerName, InetAddress ipAddress, boolean async) {
        super(async);
        this.playerUniqueId = playerUniqueId;
        this.playerName = playerName;
        this.ipAddress = ipAddress;
    }

    public UUID getPlayerUniqueId() {
        return playerUniqueId;
    }

    public String getPlayerName() {
        return playerName;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
