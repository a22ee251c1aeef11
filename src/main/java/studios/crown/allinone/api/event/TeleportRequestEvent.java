package studios.crown.allinone.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studios.crown.allinone.api.teleport.TeleportRequest;

/**
 * Fired before a teleport request is stored and offered to its target.
 */
public class TeleportRequestEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player sender;
    private final Player target;
    /**
     * TO_TARGET moves the sender to the target; TO_SENDER (a /tpahere) moves the target.
     */
    private final TeleportRequest.Direction direction;
    /**
     * Only stored. A cancelled request is neither stored nor starts the sender's cooldown, because
     * the firing code checks this.
     */
    private boolean cancelled;

    public TeleportRequestEvent(Player sender, Player target, TeleportRequest.Direction direction) {
        this.sender = sender;
        this.target = target;
        this.direction = direction;
    }

    public Player getSender() {
        return sender;
    }

    public Player getTarget() {
        return target;
    }

    public TeleportRequest.Direction getDirection() {
        return direction;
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
