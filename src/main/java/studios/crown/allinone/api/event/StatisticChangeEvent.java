/*
 * Reports a statistic moving from one long value to another for a player identified by UUID; there
 * is no cancel flag.
 */
package studios.crown.allinone.api.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when any player statistic changes. */
public class StatisticChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final String key;
    /**
     * Keeping both values lets a listener work out the change itself. For example, previous 10 and
     * value 15 give a difference of 5, and the difference can also be negative.
     */
    private final long previous;
    private final long value;

    public StatisticChangeEvent(UUID playerId, String key, long previous, long value) {
        this.playerId = playerId;
        this.key = key;
        this.previous = previous;
        this.value = value;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getKey() {
        return key;
    }

    public long getPrevious() {
        return previous;
    }

    public long getValue() {
        return value;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
