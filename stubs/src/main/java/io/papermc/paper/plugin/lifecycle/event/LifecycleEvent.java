// Stand-in for the Paper API (io.papermc.paper.plugin.lifecycle.event.LifecycleEvent); not the real library.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
