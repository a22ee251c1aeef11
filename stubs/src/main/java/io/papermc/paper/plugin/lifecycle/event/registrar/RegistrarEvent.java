// Stand-in for the Paper API (io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent); not the real library.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public interface RegistrarEvent<R extends Registrar> extends LifecycleEvent {
    R registrar();
}
