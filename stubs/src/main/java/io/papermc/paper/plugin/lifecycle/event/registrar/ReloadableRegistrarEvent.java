// Stand-in for the Paper API (io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent); not the real library.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R extends Registrar> extends RegistrarEvent<R> {
    enum Cause {
        INITIAL,
        RELOAD
    }
}
