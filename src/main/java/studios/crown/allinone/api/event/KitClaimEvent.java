package studios.crown.allinone.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

import studios.crown.allinone.api.kit.Kit;

/**
 * Fired before a kit is given to a player.
 */
public class KitClaimEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Kit kit;
    /**
     * True when the permission, one-time, cooldown and price rules are skipped, e.g. a kit given
     * by staff.
     */
    private final boolean ignoreLimits;
    /**
     * Only stored. Cancelling stops the action only because the firing code checks this after
     * dispatch.
     */
    private boolean cancelled;

    public KitClaimEvent(Player who, Kit kit, boolean ignoreLimits) {
        super(who);
        this.kit = kit;
        this.ignoreLimits = ignoreLimits;
    }

    public Kit getKit() {
        return kit;
    }

    public boolean getIgnoreLimits() {
        return ignoreLimits;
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
