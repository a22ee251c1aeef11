package studios.crown.allinone.api.module;

import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

import studios.crown.allinone.api.cache.CacheManager;
import studios.crown.allinone.api.command.CommandRegistrar;
import studios.crown.allinone.api.config.ModuleConfig;
import studios.crown.allinone.api.gui.MenuService;
import studios.crown.allinone.api.help.HelpRegistrar;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.service.ServiceRegistry;
import studios.crown.allinone.api.storage.StorageProvider;
import studios.crown.allinone.api.task.TaskService;

/**
 * The module's access to the platform, handed to {@link Module#onLoad} and
 * {@link Module#onEnable}.
 *
 * <ul>
 *   <li>{@link #registerListener} — event listeners.
 *   <li>{@link #commands()} — command registration.
 *   <li>{@link #tasks()} — scheduled tasks.
 *   <li>{@link #services()} — the service registry.
 *   <li>{@link #config()}, {@link #messages()}, {@link #storage()}, {@link #caches()},
 *       {@link #menus()}, {@link #help()}, {@link #logger()} — shared infrastructure.
 *   <li>{@link #descriptor()} — the module's id and display name.
 * </ul>
 */
public interface ModuleContext {

    /**
     * The same id and display name that name this module in logs and in its config file.
     */
    ModuleDescriptor descriptor();

    /**
     * Register services here during onLoad. Listeners, commands and tasks wait for onEnable.
     */
    ServiceRegistry services();

    ModuleConfig config();

    MessageService messages();

    /**
     * Per the Module lifecycle, register commands in onEnable, not in onLoad.
     */
    CommandRegistrar commands();

    HelpRegistrar help();

    StorageProvider storage();

    CacheManager caches();

    MenuService menus();

    /**
     * Per the Module lifecycle, schedule tasks in onEnable, not in onLoad.
     */
    TaskService tasks();

    ModuleLogger logger();

    /** Registers an event listener on behalf of the module. */
    void registerListener(Listener listener);

    /** For Paper APIs that require an owning plugin instance (scoreboards, boss bars, recipes). */
    Plugin plugin();
}
