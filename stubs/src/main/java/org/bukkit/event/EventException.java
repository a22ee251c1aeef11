// Stand-in for the Bukkit API (org.bukkit.event.EventException); not the real library.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
