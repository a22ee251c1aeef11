// Stand-in for the Bukkit API (org.bukkit.event.Event); not the real library.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    /** Fires this event; false when it is cancellable and ended cancelled. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable cancellable) || !cancellable.isCancelled();
    }

    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
