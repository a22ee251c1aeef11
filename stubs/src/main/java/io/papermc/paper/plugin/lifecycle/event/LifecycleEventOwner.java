// Stand-in for the Paper API (io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner); not the real library.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface LifecycleEventOwner {
    PluginMeta getPluginMeta();
}
