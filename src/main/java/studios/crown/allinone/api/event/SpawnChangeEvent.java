/*
 * Lets listeners cancel the creation or update of a spawn point stored under a key. It shows who
 * made the change and the target location. The actor is any CommandSender, not necessarily a
 * player.
 */
package studios.crown.allinone.api.event;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a named spawn is created or updated.
 */
public class SpawnChangeEvent extends Event implements Cancellable {

    /**
     * Shared by all instances and reached by Bukkit through the static getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender actor;
    private final String spawnKey;
    private final Location location;
    private boolean cancelled;

    public SpawnChangeEvent(CommandSender actor, String spawnKey, Location location) {
        this.actor = actor;
        this.spawnKey = spawnKey;
        // The caller's Location object is kept and returned as is, so it is shared rather than
        // copied.
        this.location = location;
    }

    public CommandSender getActor() {
        return actor;
    }

    public String getSpawnKey() {
        return spawnKey;
    }

    public Location getLocation() {
        return location;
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
