/*
 * Carries a pending economy change to listeners, who can cancel it. It holds the sender, receiver,
 * currency, amount, type and an optional reason. Sender, receiver and reason are kept as plain
 * nullable references and wrapped in Optional on each read. A null constructor argument therefore
 * becomes an empty Optional rather than a null from the getter.
 */
package studios.crown.allinone.api.event;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studios.crown.allinone.api.economy.Currency;
import studios.crown.allinone.api.economy.TransactionType;

/**
 * Fired before an economy mutation is executed.
 */
public class TransactionEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Null means that side is absent; getFrom and getTo turn it into an empty Optional.
     */
    private final UUID from;
    private final UUID to;
    private final Currency currency;
    private final BigDecimal amount;
    private final TransactionType type;
    private final String reason;
    private boolean cancelled;

    public TransactionEvent(
            UUID from,
            UUID to,
            Currency currency,
            BigDecimal amount,
            TransactionType type,
            String reason
    ) {
        this.from = from;
        this.to = to;
        this.currency = currency;
        this.amount = amount;
        this.type = type;
        this.reason = reason;
    }

    public Optional<UUID> getFrom() {
        // A new Optional is built on each call, so compare its contents, not the Optional objects
        // themselves.
        return Optional.ofNullable(from);
    }

    public Optional<UUID> getTo() {
        return Optional.ofNullable(to);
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

    public Optional<String> getReason() {
        return Optional.ofNullable(reason);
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
