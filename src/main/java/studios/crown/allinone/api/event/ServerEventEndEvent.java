/*
 * Signals that a ServerEvent has finished, with a flag telling listeners whether it was stopped
 * before its normal end. The class has no cancel flag, so listeners only observe it.
 */
package studios.crown.allinone.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studios.crown.allinone.api.serverevent.ServerEvent;

public class ServerEventEndEvent extends Event {

    /**
     * One list shared by every instance of this class.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final ServerEvent event;
    private final boolean stoppedEarly;

    public ServerEventEndEvent(ServerEvent event, boolean stoppedEarly) {
        this.event = event;
        this.stoppedEarly = stoppedEarly;
    }

    public ServerEvent getServerEvent() {
        return event;
    }

    public boolean isStoppedEarly() {
        return stoppedEarly;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
