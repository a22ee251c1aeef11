package studios.crown.allinone.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

import studios.crown.allinone.api.playerstate.PlayerStateService;

/**
 * Fired before a player state such as fly or god mode is switched on or off.
 */
public class PlayerStateChangeEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final PlayerStateService.State state;
    private final boolean enabled;
    /**
     * Only stored. Cancelling stops the action only because the firing code checks this after
     * dispatch.
     */
    private boolean cancelled;

    public PlayerStateChangeEvent(Player who, PlayerStateService.State state, boolean enabled) {
        super(who);
        this.state = state;
        this.enabled = enabled;
    }

    public PlayerStateService.State getState() {
        return state;
    }

    public boolean getEnabled() {
        return enabled;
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
