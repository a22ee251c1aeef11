// Stand-in for the Bukkit API (org.bukkit.event.HandlerList); not the real library.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        // A listener already in the list is simply added again here, whereas Bukkit's register
        // throws IllegalStateException for a duplicate.
        listeners.add(listener);
        baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        if (listeners.removeIf(l -> l.getPlugin() == plugin)) {
            baked = null;
        }
    }

    public synchronized void unregister(Listener listener) {
        if (listeners.removeIf(l -> l.getListener() == listener)) {
            baked = null;
        }
    }

    /** Listeners in priority order (LOWEST first, MONITOR last), registration order within one priority. */
    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] result = baked;
        if (result == null) {
            synchronized (this) {
                List<RegisteredListener> sorted = new ArrayList<>(listeners);
                sorted.sort(Comparator.comparingInt(l -> l.getPriority().getSlot()));
                result = sorted.toArray(new RegisteredListener[0]);
                baked = result;
            }
        }
        return result;
    }

    public static void unregisterAll() {
        for (HandlerList list : ALL) {
            synchronized (list) {
                list.listeners.clear();
                list.baked = null;
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) {
            list.unregister(plugin);
        }
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) {
            list.unregister(listener);
        }
    }
}
