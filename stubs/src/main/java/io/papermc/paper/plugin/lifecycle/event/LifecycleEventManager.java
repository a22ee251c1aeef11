// Stand-in for the Paper API (io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager); not the real library.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.handler.configuration.LifecycleEventHandlerConfiguration;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public interface LifecycleEventManager<O extends LifecycleEventOwner> {

    @SuppressWarnings({"unchecked", "rawtypes"})
    default <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E, ?> eventType,
            LifecycleEventHandler<? super E> eventHandler) {
        this.registerEventHandler((LifecycleEventHandlerConfiguration<? super O>) ((LifecycleEventType) eventType).newHandler(eventHandler));
    }

    void registerEventHandler(LifecycleEventHandlerConfiguration<? super O> handlerConfiguration);
}
