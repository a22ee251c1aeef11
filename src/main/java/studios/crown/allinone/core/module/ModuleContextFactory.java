/*
 * Captures the plugin's shared services once and, on each create call, pairs them with freshly
 * built per-module wrappers keyed by the descriptor's identifier. The shared service and cache
 * registries reach the context twice, raw and wrapped, so the context can both expose a scoped
 * view and later clear the module's entries from the shared registry. Because every call builds
 * new wrappers, ModuleManager.enable gets a fresh scope when it re-creates a context for a module
 * that was disabled or failed.
 */
package studios.crown.allinone.core.module;

import java.util.function.LongSupplier;

import org.bukkit.plugin.Plugin;
import org.slf4j.Logger;

import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.core.cache.CacheRegistry;
import studios.crown.allinone.core.cache.ModuleCacheManager;
import studios.crown.allinone.core.command.CommandRegistrarImpl;
import studios.crown.allinone.core.config.ConfigManager;
import studios.crown.allinone.core.gui.MenuRegistry;
import studios.crown.allinone.core.gui.ModuleMenuService;
import studios.crown.allinone.core.help.HelpRegistry;
import studios.crown.allinone.core.logging.DebugChannels;
import studios.crown.allinone.core.logging.PrefixedModuleLogger;
import studios.crown.allinone.core.message.MessageServiceImpl;
import studios.crown.allinone.core.service.ModuleServiceRegistry;
import studios.crown.allinone.core.service.ServiceRegistryImpl;
import studios.crown.allinone.core.storage.HikariStorageProvider;
import studios.crown.allinone.core.task.ModuleTaskService;
import studios.crown.allinone.core.task.TaskServiceImpl;

/**
 * Builds one {@link ModuleContextImpl} per module. Every context wraps the single shared runtime
 * together with per-module scopes for services, caches, menus, tasks and logging, stamped with
 * the module's identifier.
 */
public final class ModuleContextFactory {

    private final Plugin plugin;
    private final Logger logger;
    private final DebugChannels debugChannels;
    private final ServiceRegistryImpl serviceRegistry;
    private final ConfigManager configManager;
    private final MessageServiceImpl messages;
    private final CommandRegistrarImpl commandRegistrar;
    private final HelpRegistry helpRegistry;
    private final HikariStorageProvider storage;
    private final CacheRegistry cacheRegistry;
    private final MenuRegistry menuRegistry;
    private final TaskServiceImpl tasks;
    /**
     * Passed only to each ModuleCacheManager, together with clock; the factory itself never reads
     * either.
     */
    private final long sessionGraceMillis;
    /**
     * Supplies the current time to each ModuleCacheManager; it is stored and handed on, never
     * called, here.
     */
    private final LongSupplier clock;

    public ModuleContextFactory(Plugin plugin, Logger logger, DebugChannels debugChannels,
                                ServiceRegistryImpl serviceRegistry, ConfigManager configManager,
                                MessageServiceImpl messages, CommandRegistrarImpl commandRegistrar,
                                HelpRegistry helpRegistry, HikariStorageProvider storage,
                                CacheRegistry cacheRegistry, MenuRegistry menuRegistry,
                                TaskServiceImpl tasks, long sessionGraceMillis, LongSupplier clock) {
        this.plugin = plugin;
        this.logger = logger;
        this.debugChannels = debugChannels;
        this.serviceRegistry = serviceRegistry;
        this.configManager = configManager;
        this.messages = messages;
        this.commandRegistrar = commandRegistrar;
        this.helpRegistry = helpRegistry;
        this.storage = storage;
        this.cacheRegistry = cacheRegistry;
        this.menuRegistry = menuRegistry;
        this.tasks = tasks;
        this.sessionGraceMillis = sessionGraceMillis;
        this.clock = clock;
    }

    /**
     * @param descriptor descriptor of the module the context is built for
     * @return the module's capability context
     */
    public ModuleContextImpl create(ModuleDescriptor descriptor) {
        // The one identifier stamped onto every scoped wrapper below; the command and help
        // registrars go in unscoped because ModuleContextImpl scopes them by the same descriptor
        // itself.
        String moduleId = descriptor.id();
        // Argument order must match the ModuleContextImpl constructor: the shared
        // ServiceRegistryImpl comes before its module-scoped view, and the shared CacheRegistry
        // before the scoped cache manager; the task service is the only wrapper built without the
        // identifier.
        return new ModuleContextImpl(
                descriptor,
                serviceRegistry,
                new ModuleServiceRegistry(serviceRegistry, moduleId),
                configManager,
                messages,
                commandRegistrar,
                helpRegistry,
                storage,
                cacheRegistry,
                new ModuleCacheManager(cacheRegistry, moduleId, sessionGraceMillis, clock),
                new ModuleMenuService(menuRegistry, moduleId),
                new ModuleTaskService(tasks),
                new PrefixedModuleLogger(logger, debugChannels, moduleId),
                plugin);
    }
}
