package studios.crown.allinone.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired before a player vanishes or reappears.
 */
public class VanishStatusChangeEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final boolean vanishing;
    /**
     * Only stored. Cancelling stops the action only because the firing code checks this after
     * dispatch.
     */
    private boolean cancelled;

    public VanishStatusChangeEvent(Player who, boolean vanishing) {
        super(who);
        this.vanishing = vanishing;
    }

    public boolean getVanishing() {
        return vanishing;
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
