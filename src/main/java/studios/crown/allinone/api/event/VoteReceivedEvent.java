/*
 * Lets listeners see and cancel a vote, identified by the voter's UUID, the username as given and
 * the name of the voting service. It extends plain Event, so it holds only a UUID and a name, with
 * no Player object.
 */
package studios.crown.allinone.api.event;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a vote is received. */
public class VoteReceivedEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    /**
     * Both the UUID and the username are stored as passed; nothing checks that they belong to the
     * same player.
     */
    private final String username;
    private final String service;
    private boolean cancelled;

    public VoteReceivedEvent(UUID playerId, String username, String service) {
        this.playerId = playerId;
        this.username = username;
        this.service = service;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getUsername() {
        return username;
    }

    public String getService() {
        return service;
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
