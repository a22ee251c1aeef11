// Stand-in for the Paper API (io.papermc.paper.plugin.lifecycle.event.registrar.Registrar); not the real library.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface Registrar {
}
