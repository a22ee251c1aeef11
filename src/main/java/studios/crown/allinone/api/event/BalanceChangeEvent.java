/*
 * Reports a balance change that listeners can only observe, since the class has no cancel flag.
 * Sender and receiver arrive already wrapped in Optional, so an absent side shows up as an empty
 * Optional rather than null. TransactionEvent differs here: it stores raw UUIDs and wraps them in
 * its getters.
 */
package studios.crown.allinone.api.event;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studios.crown.allinone.api.economy.Currency;
import studios.crown.allinone.api.economy.TransactionType;

/**
 * Fired when a balance changes.
 */
public class BalanceChangeEvent extends Event {

    /**
     * One list for all instances. Bukkit registers listeners through the static getHandlerList, so
     * it and getHandlers must return the same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Optional<UUID> from;
    private final Optional<UUID> to;
    private final Currency currency;
    private final BigDecimal amount;
    private final TransactionType type;

    public BalanceChangeEvent(
            Optional<UUID> from,
            Optional<UUID> to,
            Currency currency,
            BigDecimal amount,
            TransactionType type
    ) {
        this.from = from;
        this.to = to;
        this.currency = currency;
        this.amount = amount;
        this.type = type;
    }

    public Optional<UUID> getFrom() {
        return from;
    }

    public Optional<UUID> getTo() {
        return to;
    }

    public Currency getCurrency() {
        return currency;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public TransactionType getType() {
        return type;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
