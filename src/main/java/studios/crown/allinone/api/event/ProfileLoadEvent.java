/*
 * Hands a loaded PlayerProfile to listeners together with whether this is the player's first join;
 * the event cannot be cancelled.
 */
package studios.crown.allinone.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studios.crown.allinone.api.player.PlayerProfile;

/**
 * Fired asynchronously once a profile becomes available.
 */
public class ProfileLoadEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final PlayerProfile profile;
    private final boolean firstJoin;

    public ProfileLoadEvent(PlayerProfile profile, boolean firstJoin) {
        // Passing true marks the event asynchronous for Bukkit. It is therefore fired off the main
        // server thread, and listeners must not assume main-thread access.
        super(true);
        this.profile = profile;
        this.firstJoin = firstJoin;
    }

    public PlayerProfile profile() {
        return profile;
    }

    public boolean isFirstJoin() {
        return firstJoin;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
