// Stand-in host: an empty enabled plugin shown under a given name (e.g. PlaceholderAPI), with no code of its own.
package standin;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

final class StandinFakePlugin implements Plugin {

    private final StandinServer server;
    private final StandinPluginMeta meta;
    private final LifecycleEventManager<Plugin> lifecycle;
    private volatile boolean enabled;

    StandinFakePlugin(StandinServer server, String name, String version) {
        this.server = server;
        this.meta = new StandinPluginMeta(name, version, "standin.none", null, null, List.of(), List.of(), List.of());
        this.lifecycle = new StandinLifecycle(this);
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public File getDataFolder() {
        return server.root().resolve("plugins").resolve(meta.getName()).toFile();
    }

    @Override
    public PluginMeta getPluginMeta() {
        return meta;
    }

    /**
     * Always null: this plugin has no jar, so every resource looks missing, whereas a jar plugin
     * returns the stream of the named entry.
     */
    @Override
    public InputStream getResource(String filename) {
        return null;
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onDisable() {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public String getName() {
        return meta.getName();
    }

    @Override
    public LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycle;
    }

    @Override
    public String toString() {
        return meta.getDisplayName();
    }
}
