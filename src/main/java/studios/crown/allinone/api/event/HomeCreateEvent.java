/*
 * Gives listeners a chance to cancel a home being set for a player. It names the home, where it
 * will be, and whether an existing home of that name is replaced. The player is held by the
 * PlayerEvent parent.
 */
package studios.crown.allinone.api.event;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired before a player home is created or overwritten.
 */
public class HomeCreateEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String homeName;
    private final Location location;
    private final boolean overwrite;
    private boolean cancelled;

    public HomeCreateEvent(Player who, String homeName, Location location, boolean overwrite) {
        super(who);
        this.homeName = homeName;
        // The Location is kept and returned as the same mutable instance, with no copy, unlike the
        // item in AuctionListEvent.
        this.location = location;
        this.overwrite = overwrite;
    }

    public String getHomeName() {
        return homeName;
    }

    public Location getLocation() {
        return location;
    }

    public boolean getOverwrite() {
        return overwrite;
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
