/*
 * Describes a shop buy or sell before it runs so listeners can cancel it. It gives the ShopItem,
 * the direction, the quantity and the total amount. The acting player is held by the PlayerEvent
 * parent.
 */
package studios.crown.allinone.api.event;

import java.math.BigDecimal;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

import studios.crown.allinone.api.shop.ShopItem;

/** Fired before a shop buy or sell executes. */
public class ShopTransactionEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Tells listeners which way the trade goes; BUY and SELL are the only two values.
     */
    public enum Action {
        BUY,
        SELL
    }

    private final ShopItem item;
    private final Action action;
    /**
     * Quantity and total are stored as given. Nothing here checks that the total matches the
     * quantity or that either is positive.
     */
    private final int quantity;
    private final BigDecimal total;
    private boolean cancelled;

    public ShopTransactionEvent(
            Player who,
            ShopItem item,
            Action action,
            int quantity,
            BigDecimal total
    ) {
        super(who);
        this.item = item;
        this.action = action;
        this.quantity = quantity;
        this.total = total;
    }

    public ShopItem getItem() {
        return item;
    }

    public Action getAction() {
        return action;
    }

    public int getQuantity() {
        return quantity;
    }

    public BigDecimal getTotal() {
        return total;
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
