// Stand-in host: the Bukkit plugin manager (plugins, event dispatch by @EventHandler, registered permissions).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandinPluginManager implements PluginManager {

    private static final Logger LOG = LoggerFactory.getLogger("PluginManager");

    private final StandinServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    /** Bumped whenever the registered permissions change, so permission holders recalculate. */
    private final AtomicInteger permissionVersion = new AtomicInteger();

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.add(plugin);
    }

    List<Plugin> list() {
        return List.copyOf(plugins);
    }

    int permissionVersion() {
        return permissionVersion.get();
    }

    @Override
    public Plugin getPlugin(String name) {
        String key = name.replace(' ', '_');
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(key)) {
                return plugin;
            }
        }
        return null;
    }

    // ---- events ----

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread() && !server.isStopping()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        // Unlike Bukkit, this stub neither skips listeners whose plugin is disabled nor runs
        // synchronous events while holding the manager's lock, so every registered listener gets
        // the event, from any thread that passes the checks above.
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            try {
                registration.callEvent(event);
            } catch (EventException e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                LOG.error("Could not pass event {} to {}", event.getEventName(), registration.getPlugin().getName(), cause);
            } catch (Throwable e) {
                LOG.error("Could not pass event {} to {}", event.getEventName(), registration.getPlugin().getName(), e);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method method : listener.getClass().getMethods()) {
            methods.add(method);
        }
        for (Method method : listener.getClass().getDeclaredMethods()) {
            methods.add(method);
        }
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                LOG.error("{} attempted to register an invalid EventHandler method signature \"{}\" in {}",
                        plugin.getName(), method.toGenericString(), listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = params[0].asSubclass(Event.class);
            HandlerList handlers = handlerListOf(eventClass);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable e) {
                    throw new EventException(e);
                }
            };
            handlers.register(new RegisteredListener(listener, executor, annotation.priority(), plugin,
                    annotation.ignoreCancelled()));
        }
    }

    private static HandlerList handlerListOf(Class<? extends Event> type) {
        Class<?> current = type;
        while (current != null && Event.class.isAssignableFrom(current)) {
            try {
                Method method = current.getDeclaredMethod("getHandlerList");
                // A non-static getHandlerList is passed over here and the search goes on to the
                // superclass; Bukkit instead settles on the first class that declares
                // getHandlerList and fails when a non-static one is invoked without an instance.
                if (Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    return (HandlerList) method.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException("Unable to read the handler list of " + type.getName());
            }
            current = current.getSuperclass();
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    // ---- enable / disable ----

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        if (plugin instanceof JavaPlugin java) {
            try {
                java.standinSetEnabled(true);
            } catch (Throwable e) {
                LOG.error("Error occurred while enabling {} (Is it up to date?)", plugin.getName(), e);
            }
        } else if (plugin instanceof StandinFakePlugin fake) {
            fake.setEnabled(true);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        if (plugin instanceof JavaPlugin java) {
            try {
                java.standinSetEnabled(false);
            } catch (Throwable e) {
                LOG.error("Error occurred while disabling {}", plugin.getName(), e);
            }
        } else if (plugin instanceof StandinFakePlugin fake) {
            fake.setEnabled(false);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        // Bukkit also drops the plugin's incoming and outgoing plugin-channel registrations when
        // disabling it; this stub does not.
        HandlerList.unregisterAll(plugin);
    }

    // ---- permissions ----

    @Override
    public Permission getPermission(String name) {
        synchronized (permissions) {
            return permissions.get(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public void addPermission(Permission perm) {
        String name = perm.getName().toLowerCase(Locale.ROOT);
        synchronized (permissions) {
            if (permissions.containsKey(name)) {
                throw new IllegalArgumentException("The permission " + name + " is already defined!");
            }
            permissions.put(name, perm);
        }
        permissionVersion.incrementAndGet();
    }

    @Override
    public Set<Permission> getPermissions() {
        synchronized (permissions) {
            return new LinkedHashSet<>(permissions.values());
        }
    }

    /**
     * The effective permissions of a holder, as Bukkit computes them: every registered permission whose
     * default applies (given {@code op}), then the explicit grants, each with its children.
     */
    Map<String, Boolean> effective(boolean op, Map<String, Boolean> grants) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Permission perm : getPermissions()) {
            if (perm.getDefault().getValue(op)) {
                String name = perm.getName().toLowerCase(Locale.ROOT);
                result.put(name, true);
                children(result, perm.getChildren(), false, new ArrayList<>());
            }
        }
        grants.forEach((node, value) -> {
            result.put(node, value);
            Permission perm = getPermission(node);
            if (perm != null) {
                children(result, perm.getChildren(), !value, new ArrayList<>());
            }
        });
        return result;
    }

    private void children(Map<String, Boolean> result, Map<String, Boolean> children, boolean invert, List<String> seen) {
        children.forEach((child, value) -> {
            String name = child.toLowerCase(Locale.ROOT);
            boolean effective = value ^ invert;
            result.put(name, effective);
            Permission perm = getPermission(name);
            if (perm != null && !seen.contains(name)) {
                seen.add(name);
                children(result, perm.getChildren(), !effective, seen);
            }
        });
    }
}
