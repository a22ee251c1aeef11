// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerKickEvent); not the real library.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Fixed at construction here, while Paper adds setters for both messages and getCause for the
     * cause.
     */
    private Component leaveMessage;
    private Component kickReason;
    private final Cause cause;
    private boolean cancel;

    public PlayerKickEvent(Player playerKicked, Component kickReason, Component leaveMessage, Cause cause) {
        super(playerKicked);
        this.kickReason = kickReason;
        this.leaveMessage = leaveMessage;
        this.cause = cause;
    }

    public Component reason() {
        return kickReason;
    }

    public Component leaveMessage() {
        return leaveMessage;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum Cause {
        PLUGIN
    }
}
