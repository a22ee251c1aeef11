package studios.crown.allinone.api.event;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studios.crown.allinone.api.teleport.TeleportRequest;

/**
 * Fired when a teleport request is accepted or denied.
 */
public class TeleportRequestRespondEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final TeleportRequest request;
    private final boolean accepted;
    /**
     * Only stored. Cancelling an accept stops the teleport; the request is already consumed either
     * way, and a denial ignores it.
     */
    private boolean cancelled;

    public TeleportRequestRespondEvent(TeleportRequest request, boolean accepted) {
        this.request = request;
        this.accepted = accepted;
    }

    public TeleportRequest getRequest() {
        return request;
    }

    public boolean getAccepted() {
        return accepted;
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
