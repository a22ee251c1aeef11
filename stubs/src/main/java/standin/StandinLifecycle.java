// Stand-in host: Paper's lifecycle event manager for one plugin (COMMANDS only).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.handler.configuration.LifecycleEventHandlerConfiguration;
import io.papermc.paper.plugin.lifecycle.event.handler.configuration.PrioritizedLifecycleEventHandlerConfiguration;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import org.bukkit.plugin.Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps a plugin's lifecycle handlers; the host fires COMMANDS through {@link #fireCommands}. */
public final class StandinLifecycle implements LifecycleEventManager<Plugin> {
    private static final Logger LOG = LoggerFactory.getLogger("StandinLifecycle");

    private final Plugin owner;
    private final List<HandlerConfig<?, ?>> handlers = new CopyOnWriteArrayList<>();
    private int commandFirings;

    public StandinLifecycle(Plugin owner) {
        this.owner = owner;
    }

    @Override
    public void registerEventHandler(LifecycleEventHandlerConfiguration<? super Plugin> handlerConfiguration) {
        if (!(handlerConfiguration instanceof HandlerConfig<?, ?> config)) {
            throw new IllegalArgumentException("Not a handler configuration of this server: " + handlerConfiguration);
        }
        handlers.add(config);
    }

    /**
     * Runs every COMMANDS handler, lowest priority first, with {@code commands} as the registrar.
     * The first firing has cause INITIAL, later ones RELOAD. A handler that throws is logged and
     * the rest still run.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized void fireCommands(StandinCommands commands) {
        ReloadableRegistrarEvent.Cause cause = commandFirings++ == 0
                ? ReloadableRegistrarEvent.Cause.INITIAL
                : ReloadableRegistrarEvent.Cause.RELOAD;
        CommandsEvent event = new CommandsEvent(commands, cause);
        List<HandlerConfig<?, ?>> ordered = new ArrayList<>();
        for (HandlerConfig<?, ?> config : handlers) {
            // Only COMMANDS handlers are ever run here; handlers registered for any other
            // lifecycle event type stay in the list but are never fired, whereas Paper runs each
            // type at its own stage.
            if (config.type == LifecycleEvents.COMMANDS) {
                ordered.add(config);
            }
        }
        ordered.sort(Comparator.comparingInt(config -> config.priority));
        for (HandlerConfig<?, ?> config : ordered) {
            try {
                ((LifecycleEventHandler) config.handler).run(event);
            } catch (RuntimeException e) {
                LOG.error("A COMMANDS handler of {} failed", owner.getName(), e);
            }
        }
    }

    /** Creates the event type object behind {@link LifecycleEvents} constants. */
    public static <O extends LifecycleEventOwner, E extends LifecycleEvent> LifecycleEventType.Prioritizable<O, E> prioritizedType(String name) {
        return new EventType<>(name);
    }

    private static final class EventType<O extends LifecycleEventOwner, E extends LifecycleEvent>
            implements LifecycleEventType.Prioritizable<O, E> {
        private final String name;

        EventType(String name) {
            this.name = name;
        }

        @Override
        public PrioritizedLifecycleEventHandlerConfiguration<O> newHandler(LifecycleEventHandler<? super E> handler) {
            return new HandlerConfig<>(this, handler);
        }

        @Override
        public String toString() {
            return "LifecycleEventType{" + name + "}";
        }
    }

    private static final class HandlerConfig<O extends LifecycleEventOwner, E extends LifecycleEvent>
            implements PrioritizedLifecycleEventHandlerConfiguration<O> {
        private final LifecycleEventType<O, E, ?> type;
        private final LifecycleEventHandler<? super E> handler;
        private int priority;

        HandlerConfig(LifecycleEventType<O, E, ?> type, LifecycleEventHandler<? super E> handler) {
            this.type = type;
            this.handler = handler;
        }
    }

    private record CommandsEvent(Commands registrar, Cause cause) implements ReloadableRegistrarEvent<Commands> {
    }
}
