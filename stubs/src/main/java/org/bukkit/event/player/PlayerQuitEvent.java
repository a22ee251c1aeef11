// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerQuitEvent); not the real library.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.Nullable;

public class PlayerQuitEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private Component quitMessage;

    /**
     * quitReason is dropped here, unlike Paper, where getReason returns it.
     */
    public PlayerQuitEvent(Player who, @Nullable Component quitMessage, QuitReason quitReason) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public @Nullable Component quitMessage() {
        return quitMessage;
    }

    public void quitMessage(@Nullable Component quitMessage) {
        this.quitMessage = quitMessage;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum QuitReason {
        DISCONNECTED, KICKED
    }
}
