/*
 * Wires the administration module into the core: on load it registers the shared HelpService,
 * writes its help text, declares the help and crownstudios commands and builds the AdminPanel; on
 * enable it only logs. The core subsystems arrive through the constructor and are passed unchanged
 * to each CrownCommand and to the panel. onLoad must run before the crownstudios tree is built,
 * because command() hands over the panel field, which only onLoad assigns. Every crownstudios tree
 * and every reload started from the panel creates a new CrownCommand over the same shared
 * references.
 */
package studios.crown.allinone.module.admin;

import java.util.List;
import java.util.Set;

import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.help.HelpService;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.core.cache.CacheRegistry;
import studios.crown.allinone.core.config.ConfigManager;
import studios.crown.allinone.core.gui.LayoutParser;
import studios.crown.allinone.core.logging.DebugChannels;
import studios.crown.allinone.core.message.MessageServiceImpl;
import studios.crown.allinone.core.module.ModuleManager;
import studios.crown.allinone.core.service.ServiceRegistryImpl;
import studios.crown.allinone.core.storage.HikariStorageProvider;
import studios.crown.allinone.module.admin.command.CrownCommand;
import studios.crown.allinone.module.admin.command.HelpCommand;
import studios.crown.allinone.module.admin.gui.AdminPanel;

/**
 * The operator's view into the running core.
 *
 * <p>Every figure it shows is read from a core subsystem; every action is
 * delegated to {@link CrownCommand} or the {@link AdminPanel}.
 */
public final class AdminModule implements studios.crown.allinone.api.module.Module {

    private final ModuleManager modules;
    private final ConfigManager configManager;
    private final MessageServiceImpl messages;
    private final CacheRegistry caches;
    private final HikariStorageProvider storage;
    private final DebugChannels debugChannels;
    private final ServiceRegistryImpl services;
    private final HelpService help;
    private final String pluginVersion;
    private final String apiVersion;
    /**
     * Assigned in onLoad rather than the constructor because the panel needs the ModuleContext's
     * menus, config, logger and plugin; it is null until then.
     */
    private AdminPanel panel;

    public AdminModule(ModuleManager modules, ConfigManager configManager, MessageServiceImpl messages,
            CacheRegistry caches, HikariStorageProvider storage, DebugChannels debugChannels,
            ServiceRegistryImpl services, HelpService help, String pluginVersion, String apiVersion) {
        this.modules = modules;
        this.configManager = configManager;
        this.messages = messages;
        this.caches = caches;
        this.storage = storage;
        this.debugChannels = debugChannels;
        this.services = services;
        this.help = help;
        this.pluginVersion = pluginVersion;
        this.apiVersion = apiVersion;
    }

    @Override
    public ModuleDescriptor descriptor() {
        return new ModuleDescriptor("admin", "Administration", Set.of(), Set.of(), true);
    }

    @Override
    public void onLoad(ModuleContext context) {
        // Registers the constructor's HelpService under its interface, so code that asks the
        // service registry for HelpService gets this same instance.
        context.services().register(HelpService.class, this.help);

        context.help().summary("Plugin administration: reload, modules, caches, storage and debugging, "
            + "plus the help you are reading.");
        context.help().usage("/help", "List every running module.");
        context.help().usage("/help modules", "List every running module.");
        context.help().usage("/help module <module>", "Show what a module does, its commands and its "
            + "permissions.");
        context.help().usage("/help module <module> commands [page]", "Only the commands, paged.");
        context.help().usage("/help module <module> permissions [page]", "Only the permissions, paged.");
        // The supplier builds a new HelpCommand tree each time it is called, from the shared help
        // service and this module's message context; cshelp is declared as an alias.
        context.commands().declare(new CommandSpec("help", "Commands and permissions of every module.",
            List.of("cshelp"),
            () -> new HelpCommand(this.help, context.messages()).build()));

        // The panel receives three suppliers that run only when it calls them. The reload action
        // goes through the same reloadFor as the reload subcommand, but it reports to the console
        // sender, not the clicking player. Layout and title are read from this module's config on
        // every call, so they are never cached. The layout list goes to LayoutParser with
        // AdminPanel.defaultLayout(), the path and the logger. The title is the built-in default
        // when the key is absent.
        this.panel = new AdminPanel(this.modules, this.storage, this.caches, this.messages,
            context.menus(), this.services, () -> command().reloadFor(context.plugin().getServer().getConsoleSender()),
            () -> LayoutParser.parse(context.config().getStringList("panel.layout"), AdminPanel.defaultLayout(),
                "panel.layout", context.logger()),
            () -> context.config().getString("panel.title", "<dark_gray>Administration"));
        context.help().usage("/crownstudios panel", "The administration panel: modules, reload, storage, caches.");
        context.commands().declare(new CommandSpec("crownstudios",
            "Administer CrownStudios ServerCore", List.of("cs", "aio"),
            () -> command().build()));
    }

    /**
     * Creates a new CrownCommand on every call and reads the panel field at that moment, so it
     * depends on onLoad having run first.
     */
    private CrownCommand command() {
        return new CrownCommand(this.modules, this.configManager, this.messages, this.caches,
            this.storage, this.debugChannels, this.services, this.pluginVersion, this.apiVersion, this.panel);
    }

    @Override
    public void onEnable(ModuleContext context) {
        // The alias names are passed as log arguments and match those declared for the
        // crownstudios command in onLoad.
        context.logger().info("Administration commands available: /crownstudios ({}, {}).",
            "cs",
            "aio");
        context.logger().debug("Admin permission root is {}.", "crownstudios.admin.use");
    }
}
