package studios.crown.allinone.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

import studios.crown.allinone.api.teleport.Home;

/**
 * Fired before a player is teleported to a home.
 */
public class HomeTeleportEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Home home;
    /**
     * Only stored. Cancelling stops the action only because the firing code checks this after
     * dispatch.
     */
    private boolean cancelled;

    public HomeTeleportEvent(Player who, Home home) {
        super(who);
        this.home = home;
    }

    public Home getHome() {
        return home;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
