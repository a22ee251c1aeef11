// Stand-in for the Paper API (io.papermc.paper.plugin.loader.PluginClasspathBuilder); not the real library.
package io.papermc.paper.plugin.loader;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;

public interface PluginClasspathBuilder {
    PluginClasspathBuilder addLibrary(ClassPathLibrary classPathLibrary);
}
