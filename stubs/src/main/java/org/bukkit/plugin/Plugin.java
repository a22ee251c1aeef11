// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin); not the real library.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Server;
import org.jetbrains.annotations.Nullable;

public interface Plugin extends LifecycleEventOwner {

    File getDataFolder();

    default Path getDataPath() {
        return getDataFolder().toPath();
    }

    @Override
    PluginMeta getPluginMeta();

    @Nullable InputStream getResource(String filename);

    void saveResource(String resourcePath, boolean replace);

    Server getServer();

    boolean isEnabled();

    void onDisable();

    void onLoad();

    void onEnable();

    default ComponentLogger getComponentLogger() {
        return ComponentLogger.logger(getName());
    }

    String getName();

    LifecycleEventManager<Plugin> getLifecycleManager();
}
