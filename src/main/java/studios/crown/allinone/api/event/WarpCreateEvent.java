/*
 * Gives listeners a chance to cancel a warp being created or replaced. It names the warp, its
 * location and whether an existing warp of that name is overwritten. Unlike HomeCreateEvent, it
 * extends plain Event and takes any CommandSender as actor, so the console can trigger it as well
 * as a player.
 */
package studios.crown.allinone.api.event;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a warp is created or overwritten.
 */
public class WarpCreateEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender actor;
    private final String warpName;
    private final Location location;
    /**
     * Set by the caller; this class does not look up whether a warp of that name exists.
     */
    private final boolean overwrite;
    private boolean cancelled;

    public WarpCreateEvent(CommandSender actor, String warpName, Location location, boolean overwrite) {
        this.actor = actor;
        this.warpName = warpName;
        this.location = location;
        this.overwrite = overwrite;
    }

    public CommandSender getActor() {
        return actor;
    }

    public String getWarpName() {
        return warpName;
    }

    public Location getLocation() {
        // Returns the same mutable Location that was passed in, not a copy.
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
