// Stand-in for the Paper API (io.papermc.paper.plugin.lifecycle.event.handler.configuration.PrioritizedLifecycleEventHandlerConfiguration); not the real library.
package io.papermc.paper.plugin.lifecycle.event.handler.configuration;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

public interface PrioritizedLifecycleEventHandlerConfiguration<O extends LifecycleEventOwner>
        extends LifecycleEventHandlerConfiguration<O> {
}
