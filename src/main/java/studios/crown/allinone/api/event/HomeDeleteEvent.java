/*
 * Announces a pending home deletion so listeners can cancel it. Actor and owner are held
 * separately. The sender who triggers the deletion is a CommandSender, which may be the console.
 * The owner is only a UUID, so no Player object is needed for it.
 */
package studios.crown.allinone.api.event;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a home is deleted.
 */
public class HomeDeleteEvent extends Event implements Cancellable {

    /**
     * Bukkit finds this shared list through the static getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender actor;
    private final UUID owner;
    private final String homeName;
    private boolean cancelled;

    public HomeDeleteEvent(CommandSender actor, UUID owner, String homeName) {
        this.actor = actor;
        this.owner = owner;
        this.homeName = homeName;
    }

    public CommandSender getActor() {
        return actor;
    }

    public UUID getOwner() {
        return owner;
    }

    public String getHomeName() {
        return homeName;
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
