// Stand-in for the Paper API (io.papermc.paper.plugin.loader.PluginLoader); not the real library.
package io.papermc.paper.plugin.loader;

public interface PluginLoader {
    void classloader(PluginClasspathBuilder classpathBuilder);
}
