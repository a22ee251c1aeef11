/*
 * Carries one player's switch into or out of AFK to Bukkit listeners, who can veto it through the
 * cancel flag. The constructor fixes the direction, a free-text reason and whether the switch was
 * automatic. The player is held by the PlayerEvent parent and read back with its getPlayer.
 */
package studios.crown.allinone.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired when somebody enters or leaves AFK.
 */
public class AfkStatusChangeEvent extends PlayerEvent implements Cancellable {

    /**
     * Shared by every instance of this class. Bukkit looks it up through the static
     * getHandlerList, so both accessors return this one list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final boolean goingAfk;
    private final String reason;
    private final boolean automatic;
    private boolean cancelled;

    public AfkStatusChangeEvent(Player who, boolean goingAfk, String reason, boolean automatic) {
        super(who);
        this.goingAfk = goingAfk;
        this.reason = reason;
        this.automatic = automatic;
    }

    public boolean getGoingAfk() {
        return goingAfk;
    }

    public String getReason() {
        return reason;
    }

    public boolean getAutomatic() {
        return automatic;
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
