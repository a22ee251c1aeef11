// Stand-in for the Paper API (io.papermc.paper.plugin.bootstrap.PluginProviderContext); not the real library.
package io.papermc.paper.plugin.bootstrap;

import java.nio.file.Path;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface PluginProviderContext {
    PluginMeta getConfiguration();

    Path getDataDirectory();

    Path getPluginSource();
}
