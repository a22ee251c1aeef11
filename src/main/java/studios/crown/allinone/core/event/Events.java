package studios.crown.allinone.core.event;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Firing events through Bukkit's plugin manager.
 */
public final class Events {

    private Events() {
        throw new AssertionError("Utility class");
    }

    /** Fires {@code event} and returns it, so a caller reading {@code getX()} need not fire separately. */
    public static <T extends Event> T fire(final T event) {
        // callEvent runs every listener before it returns, so the returned event already carries
        // their changes.
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /**
     * Fires a cancellable {@code event} and reports whether a listener vetoed it.
     *
     * <p>The generic bound rejects a non-cancellable event at compile time rather than at runtime.
     */
    public static <T extends Event & Cancellable> boolean cancelled(final T event) {
        Bukkit.getPluginManager().callEvent(event);
        // Read after all listeners ran, so this is the final verdict, including any un-cancel by a
        // later listener.
        return event.isCancelled();
    }
}
