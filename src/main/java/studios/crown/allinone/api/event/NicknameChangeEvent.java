/*
 * Lets listeners cancel a nickname change before it applies. It names who asked for the change,
 * whose nickname changes and the new value. The actor is a CommandSender, so the console can
 * appear here, and the target is a UUID rather than a Player object.
 */
package studios.crown.allinone.api.event;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a nickname changes.
 */
public class NicknameChangeEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender actor;
    private final UUID target;
    /**
     * Stored exactly as passed; nothing here validates it.
     */
    private final String nickname;
    private boolean cancelled;

    public NicknameChangeEvent(CommandSender actor, UUID target, String nickname) {
        this.actor = actor;
        this.target = target;
        this.nickname = nickname;
    }

    public CommandSender getActor() {
        return actor;
    }

    public UUID getTarget() {
        return target;
    }

    public String getNickname() {
        return nickname;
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
