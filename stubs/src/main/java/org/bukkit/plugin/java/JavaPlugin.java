// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin); not the real library.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public abstract class JavaPlugin implements Plugin {

    private boolean isEnabled;
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private LifecycleEventManager<Plugin> lifecycle;
    private ComponentLogger logger;

    /**
     * Unlike Bukkit, which throws unless a plugin class loader loaded the class, this constructor
     * does nothing; all fields stay null until standinInit.
     */
    public JavaPlugin() {
    }

    /** Host only: what the server's plugin loader hands a freshly created plugin. */
    public final void standinInit(Server server, PluginMeta meta, Path dataFolder,
                                  LifecycleEventManager<Plugin> lifecycle) {
        if (this.server != null) {
            throw new IllegalStateException("Plugin already initialised");
        }
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder.toFile();
        this.lifecycle = lifecycle;
        this.logger = ComponentLogger.logger(meta.getName());
    }

    /** Host only: enables (runs onEnable) or disables (runs onDisable) when the state changes. */
    public final void standinSetEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Path getDataPath() {
        return dataFolder.toPath();
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    @Override
    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycle;
    }

    @Override
    public ComponentLogger getComponentLogger() {
        return logger;
    }

    @Override
    public @Nullable InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        try {
            URL url = getClass().getClassLoader().getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                // Bukkit names the plugin's jar file in this message; this stub names the plugin
                // instead.
                throw new IllegalArgumentException("The embedded resource '" + resourcePath
                        + "' cannot be found in " + getName());
            }
            Path out = dataFolder.toPath().resolve(resourcePath);
            Files.createDirectories(out.getParent());
            if (!Files.exists(out) || replace) {
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.warn("Could not save {} to {} because {} already exists.", out.getFileName(), out,
                        out.getFileName());
            }
        } catch (IOException e) {
            logger.error("Could not save {} to {}", resourcePath, dataFolder, e);
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return meta == null ? getClass().getName() : meta.getDisplayName();
    }
}
