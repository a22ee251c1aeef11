package studios.crown.allinone.api.event;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a private message is delivered. Listeners may rewrite the text.
 */
public class PrivateMessageEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * A CommandSender, so the console can send private messages too.
     */
    private final CommandSender sender;
    private final Player recipient;
    /**
     * The text as the sender wrote it, or as a listener rewrote it; what is delivered is read back
     * after dispatch.
     */
    private String message;
    /**
     * Only stored. Cancelling stops the action only because the firing code checks this after
     * dispatch.
     */
    private boolean cancelled;

    public PrivateMessageEvent(CommandSender sender, Player recipient, String message) {
        this.sender = sender;
        this.recipient = recipient;
        this.message = message;
    }

    public CommandSender getSender() {
        return sender;
    }

    public Player getRecipient() {
        return recipient;
    }

    public String getMessage() {
        return message;
    }

    /** Replaces the text that will be delivered. */
    public void setMessage(String message) {
        this.message = message;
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
