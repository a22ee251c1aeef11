/*
 * Describes a new auction listing to listeners before it is placed, and lets them cancel it. The
 * item is copied on the way in and on every read, while price and fee are passed through as given.
 */
package studios.crown.allinone.api.event;

import java.math.BigDecimal;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/** Fired when a player creates an auction listing. */
public class AuctionListEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final ItemStack item;
    private final BigDecimal price;
    private final BigDecimal fee;
    private boolean cancelled;

    public AuctionListEvent(Player who, ItemStack item, BigDecimal price, BigDecimal fee) {
        super(who);
        // Copying here keeps later changes to the caller's stack out of the event. A null item
        // fails at once with a NullPointerException.
        this.item = item.clone();
        this.price = price;
        this.fee = fee;
    }

    public ItemStack getItem() {
        // Each call gives a fresh copy, so a listener editing the result leaves the stored item
        // unchanged.
        return item.clone();
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getFee() {
        return fee;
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
