/*
 * Gives one module its view of the platform: most accessors return objects fixed at construction,
 * while config is looked up again on every call. The constructor wraps the shared command and help
 * registrars so everything the module declares through them carries its identifier. ModuleManager
 * builds a fresh instance before each onLoad and calls releaseResources when a module is disabled,
 * fails, or is skipped after loading; that call removes the listeners recorded here and asks the
 * scoped menu and task services and the shared cache and service registries to drop the module's
 * entries.
 */
package studios.crown.allinone.core.module;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

import studios.crown.allinone.api.cache.CacheManager;
import studios.crown.allinone.api.command.CommandRegistrar;
import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.config.ModuleConfig;
import studios.crown.allinone.api.gui.MenuService;
import studios.crown.allinone.api.help.HelpRegistrar;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.service.ServiceRegistry;
import studios.crown.allinone.api.storage.StorageProvider;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.core.cache.CacheRegistry;
import studios.crown.allinone.core.command.CommandRegistrarImpl;
import studios.crown.allinone.core.config.ConfigManager;
import studios.crown.allinone.core.gui.ModuleMenuService;
import studios.crown.allinone.core.help.HelpRegistry;
import studios.crown.allinone.core.service.ServiceRegistryImpl;
import studios.crown.allinone.core.task.ModuleTaskService;

/**
 * Concrete {@link ModuleContext}, one instance per module. It is the module's view of the
 * platform and tracks what the module registers so {@link #releaseResources()} can undo it.
 *
 * <p>The command registrar and help registrar exposed here are scoped to the declaring
 * module's identifier.</p>
 */
public final class ModuleContextImpl implements ModuleContext {

    private final ModuleDescriptor descriptor;
    private final ServiceRegistry services;
    /**
     * Shared registry, never returned to the module; kept only so releaseResources can withdraw
     * everything published under this module's identifier.
     */
    private final ServiceRegistryImpl serviceRegistry;
    private final ConfigManager configManager;
    private final MessageService messages;
    private final CommandRegistrar commands;
    private final HelpRegistrar help;
    private final StorageProvider storage;
    private final CacheManager caches;
    /**
     * Shared cache registry, likewise held only for removeModule at release; the module sees the
     * scoped caches field instead.
     */
    private final CacheRegistry cacheRegistry;
    private final ModuleMenuService menus;
    private final ModuleTaskService tasks;
    private final ModuleLogger logger;
    private final Plugin plugin;
    /**
     * Holds only listeners added through registerListener; any the module registers with the
     * server another way are not tracked and are not removed at release.
     */
    private final List<Listener> listeners = new ArrayList<>();

    public ModuleContextImpl(ModuleDescriptor descriptor, ServiceRegistryImpl serviceRegistry,
                             ServiceRegistry services, ConfigManager configManager, MessageService messages,
                             CommandRegistrarImpl commandRegistrar, HelpRegistry helpRegistry,
                             StorageProvider storage, CacheRegistry cacheRegistry, CacheManager caches,
                             ModuleMenuService menus, ModuleTaskService tasks, ModuleLogger logger, Plugin plugin) {
        this.descriptor = descriptor;
        this.serviceRegistry = serviceRegistry;
        this.services = services;
        this.configManager = configManager;
        this.messages = messages;
        // Lambda implementation of CommandRegistrar: each declaration is forwarded with this
        // module's identifier appended, so declarations made through this registrar always carry
        // that owner.
        this.commands = spec -> commandRegistrar.declare(spec, descriptor.id());
        this.help = helpRegistry.registrarFor(descriptor.id());
        this.storage = storage;
        this.cacheRegistry = cacheRegistry;
        this.caches = caches;
        this.menus = menus;
        this.tasks = tasks;
        this.logger = logger;
        this.plugin = plugin;
    }

    @Override
    public ModuleDescriptor descriptor() {
        return descriptor;
    }

    @Override
    public ServiceRegistry services() {
        return services;
    }

    @Override
    public HelpRegistrar help() {
        return help;
    }

    @Override
    public ModuleConfig config() {
        // Not cached: each call asks ConfigManager, so the module sees whatever configuration it
        // holds at that moment, for example after a reload.
        return configManager.moduleConfig(descriptor.id());
    }

    @Override
    public MessageService messages() {
        return messages;
    }

    @Override
    public CommandRegistrar commands() {
        return commands;
    }

    @Override
    public StorageProvider storage() {
        return storage;
    }

    @Override
    public CacheManager caches() {
        return caches;
    }

    @Override
    public MenuService menus() {
        return menus;
    }

    @Override
    public TaskService tasks() {
        return tasks;
    }

    @Override
    public ModuleLogger logger() {
        return logger;
    }

    @Override
    public void registerListener(Listener listener) {
        // Registered with the plugin as owner, then recorded so release can unregister it; if
        // registerEvents throws, the listener is never recorded.
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        listeners.add(listener);
    }

    @Override
    public Plugin plugin() {
        return plugin;
    }

    /**
     * @param spec command to declare
     */
    public void declareCommand(CommandSpec spec) {
        // Goes through the same scoped registrar as commands(), so the identifier is attached here
        // too.
        commands.declare(spec);
    }

    /**
     * Releases every resource this module registered: listeners, scheduled tasks, caches,
     * menus and published services. Called on both disable and a failed start, so a module
     * that broke half-way cannot leave a handler or task running.
     *
     * @return a short human-readable account of what was released
     */
    public String releaseResources() {
        // Each count comes from its own release step; menus are closed before listeners are
        // removed.
        int closedMenus = menus.closeAll();
        // Read before the list is cleared below, or the report would always show zero.
        int listenerCount = listeners.size();
        listeners.forEach(HandlerList::unregisterAll);
        // Clearing means a second call finds nothing to unregister and reports zero listeners.
        listeners.clear();
        int cancelledTasks = tasks.cancelAll();
        // Both shared-registry removals are keyed by this module's identifier, not by this context
        // instance.
        int removedCaches = cacheRegistry.removeModule(descriptor.id());
        int withdrawn = serviceRegistry.withdrawAll(descriptor.id());
        // For two listeners, one task and three services the result is "2 listener(s), 1 task(s),
        // 0 cache(s), 0 menu(s), 3 service(s)"; the report order differs from the release order.
        return listenerCount + " listener(s), " + cancelledTasks + " task(s), " + removedCaches
                + " cache(s), " + closedMenus + " menu(s), " + withdrawn + " service(s)";
    }
}
