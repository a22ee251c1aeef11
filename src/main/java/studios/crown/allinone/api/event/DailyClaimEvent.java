/*
 * Lets listeners see, and cancel, a player's daily reward claim along with the current streak and
 * the day within the reward cycle. It extends plain Event, so it keeps its own player field and
 * getPlayer instead of inheriting them from PlayerEvent.
 */
package studios.crown.allinone.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a player claims a daily reward. */
public class DailyClaimEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    /**
     * No check ties streak to dayInCycle; both are stored exactly as passed.
     */
    private final int streak;
    private final int dayInCycle;
    private boolean cancelled;

    public DailyClaimEvent(Player player, int streak, int dayInCycle) {
        this.player = player;
        this.streak = streak;
        this.dayInCycle = dayInCycle;
    }

    public Player getPlayer() {
        return player;
    }

    public int getStreak() {
        return streak;
    }

    public int getDayInCycle() {
        return dayInCycle;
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
