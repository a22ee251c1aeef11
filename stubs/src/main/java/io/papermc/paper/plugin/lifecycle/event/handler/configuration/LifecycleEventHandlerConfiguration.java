// Stand-in for the Paper API (io.papermc.paper.plugin.lifecycle.event.handler.configuration.LifecycleEventHandlerConfiguration); not the real library.
package io.papermc.paper.plugin.lifecycle.event.handler.configuration;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

public interface LifecycleEventHandlerConfiguration<O extends LifecycleEventOwner> {
}
