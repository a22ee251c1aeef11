package studios.crown.allinone;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.slf4j.Logger;

import studios.crown.allinone.api.CrownAllInOne;
import studios.crown.allinone.api.placeholder.PlaceholderService;
import studios.crown.allinone.api.storage.StorageException;
import studios.crown.allinone.core.cache.CacheRegistry;
import studios.crown.allinone.core.command.CommandRegistrarImpl;
import studios.crown.allinone.core.config.ConfigManager;
import studios.crown.allinone.core.gui.MenuListener;
import studios.crown.allinone.core.gui.MenuRegistry;
import studios.crown.allinone.core.help.HelpRegistry;
import studios.crown.allinone.core.help.HelpServiceImpl;
import studios.crown.allinone.core.logging.DebugChannels;
import studios.crown.allinone.core.message.MessageServiceImpl;
import studios.crown.allinone.core.module.ModuleContextFactory;
import studios.crown.allinone.core.module.ModuleManager;
import studios.crown.allinone.core.module.RegisteredModule;
import studios.crown.allinone.core.placeholder.PlaceholderRegistry;
import studios.crown.allinone.core.service.ServiceRegistryImpl;
import studios.crown.allinone.core.storage.HikariStorageProvider;
import studios.crown.allinone.core.storage.MigrationRunner;
import studios.crown.allinone.core.storage.StorageSettings;
import studios.crown.allinone.core.task.TaskServiceImpl;
import studios.crown.allinone.integration.Integrations;
import studios.crown.allinone.license.LicenseClient;
import studios.crown.allinone.license.LicenseCommand;
import studios.crown.allinone.license.LicenseGate;
import studios.crown.allinone.license.LicenseStatus;
import studios.crown.allinone.module.admin.AdminModule;
import studios.crown.allinone.module.afk.AfkModule;
import studios.crown.allinone.module.audit.AuditModule;
import studios.crown.allinone.module.back.BackModule;
import studios.crown.allinone.module.collection.CollectionModule;
import studios.crown.allinone.module.cooldown.CooldownModule;
import studios.crown.allinone.module.home.HomeModule;
import studios.crown.allinone.module.info.InfoModule;
import studios.crown.allinone.module.inventory.InventoryModule;
import studios.crown.allinone.module.kit.KitModule;
import studios.crown.allinone.module.message.MessageModule;
import studios.crown.allinone.module.nick.NickModule;
import studios.crown.allinone.module.notification.NotificationModule;
import studios.crown.allinone.module.playerstate.PlayerStateModule;
import studios.crown.allinone.module.profile.ProfileModule;
import studios.crown.allinone.module.rtp.RtpModule;
import studios.crown.allinone.module.spawn.SpawnModule;
import studios.crown.allinone.module.staff.StaffModule;
import studios.crown.allinone.module.teleport.TeleportModule;
import studios.crown.allinone.module.tpa.TpaModule;
import studios.crown.allinone.module.warp.WarpModule;

/** Bootstrap and composition root. Owns the lifecycle; contains no business rules. */
public final class CrownStudiosAllInOne extends JavaPlugin {

    private Logger log;
    private String channel;
    private LicenseStatus license;

    private DebugChannels debugChannels;
    private ConfigManager configManager;
    private TaskServiceImpl tasks;
    private HikariStorageProvider storage;
    private MessageServiceImpl messages;
    private ServiceRegistryImpl services;

    // Runtime resources the capability modules depend on.
    private CacheRegistry caches;
    private MenuRegistry menus;
    private CommandRegistrarImpl commandRegistrar;
    private HelpRegistry helpRegistry;
    private ModuleManager modules;

    // The optional bridges to other plugins.
    private Integrations integrations;

    // Placeholder registry clocked by the server tick.
    private PlaceholderRegistry placeholders;

    /**
     * Kept as the fallback when startup stops before the config is read, so onDisable still has a
     * timeout to pass to the task service.
     */
    private Duration shutdownTimeout = Duration.ofSeconds(15);

    @Override
    public void onEnable() {
        log = getComponentLogger();
        // Resolved before anything else so the licence command and the disable log line can name
        // the product even when startup fails or is blocked.
        channel = LicenseGate.channel(getClass().getClassLoader());

        // The licence command is always available, even when the licence blocks startup.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            // The status is null until validation runs, or when startup threw before reaching it,
            // so the command falls back to the dev status instead of failing.
            event.registrar().register(
                    LicenseCommand.tree(() -> license != null ? license : LicenseStatus.dev()).build(),
                    "Show the plugin's licence status.",
                    List.of());
        });

        // Flush the running modules' commands into the registrar; runs again on every reload.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            // Both fields stay null when the licence blocks startup or startup failed, and then no
            // module commands are registered. Only running module ids are flushed, so a disabled
            // module's commands never appear.
            if (commandRegistrar != null && modules != null) {
                commandRegistrar.flush(event.registrar(), modules.runningModuleIds());
            }
        });

        // A startup failure must end in a disabled plugin, not a half-enabled server.
        try {
            startUp();
        } catch (RuntimeException e) {
            log.error("Startup failed; disabling the plugin so the server "
                    + "does not run in a half-initialised state.", e);
            // Disabling runs onDisable, which null-checks every field because startup may have
            // stopped at any step.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    private void startUp() {
        debugChannels = new DebugChannels();
        configManager = new ConfigManager(this, log);

        // The licence gate comes before service registration and task scheduling:
        // no capability starts until the key resolves.
        license = LicenseClient.validate(getDataPath(), channel,
                configManager.main().getString("license.key", ""), log);
        // Returning here leaves every later field null. onDisable and the command flush both allow
        // for that.
        if (license.blocked()) {
            LicenseGate.logBlocked(log, license);
            return; // stays enabled so the licence command remains reachable
        }
        LicenseGate.logActive(log, license);
        startCapabilities();
    }

    /** Everything behind the licence gate: tasks, storage, services, modules and integrations. */
    void startCapabilities() {
        debugChannels.enableAll(configManager.main().getStringList("logging.debug-modules"));

        // The config value is in seconds, so 30 gives a 30-second wait for task shutdown. It is
        // read before the task service exists so that shutdown always uses the configured value.
        shutdownTimeout = Duration.ofSeconds(configManager.main().getLong("tasks.shutdown-timeout-seconds", 15));
        tasks = new TaskServiceImpl(this, log, configManager.main().getInt("tasks.async-pool-size", 0));
        storage = new HikariStorageProvider(
                StorageSettings.from(configManager.main()), getDataPath(), tasks, log);
        runMigrations();
        // The tick is read from Bukkit directly rather than through a scheduled task.
        placeholders = new PlaceholderRegistry(Bukkit::getCurrentTick, log);
        messages = new MessageServiceImpl(configManager, placeholders, log);
        services = new ServiceRegistryImpl(this, log);
        caches = new CacheRegistry(log);
        // Maintenance runs on the task service, so the cache registry has to come after it.
        caches.startMaintenance(tasks);

        commandRegistrar = new CommandRegistrarImpl(log);
        helpRegistry = new HelpRegistry();
        menus = new MenuRegistry(tasks, log);
        // Registered before any module is enabled, so menus a module opens during enable are
        // already handled.
        getServer().getPluginManager().registerEvents(new MenuListener(menus, log), this);

        // Registered before modules enable and before integrations bind, since both may look the
        // service up.
        services.register(PlaceholderService.class, placeholders);
        // A quitting player's placeholder caches would otherwise linger until eviction.
        getServer().getPluginManager().registerEvents(new Listener() {
            // MONITOR runs after every other priority, so other quit handlers still see this
            // player's placeholder caches.
            @EventHandler(priority = EventPriority.MONITOR)
            public void onQuit(PlayerQuitEvent event) {
                placeholders.forget(event.getPlayer().getUniqueId());
            }
        }, this);

        // The config value is in seconds and is turned into milliseconds to match the
        // System.currentTimeMillis clock below. The default of 120 gives 120000 ms.
        long sessionGrace = configManager.main().getLong("cache.session-grace-seconds", 120) * 1000L;
        var contextFactory = new ModuleContextFactory(this, log, debugChannels, services,
                configManager, messages, commandRegistrar, helpRegistry, storage, caches, menus, tasks,
                sessionGrace, System::currentTimeMillis);

        modules = new ModuleManager(contextFactory, configManager, log);
        // Every module must be registered before loadAll, since the manager loads and enables only
        // what it holds.
        registerModules();
        // Every module loads first, and only then enables.
        modules.loadAll();
        modules.enableAll();

        // Integrations bind once every module is up.
        integrations = new Integrations(this, services, placeholders, log);
        // Only the names that actually bound are logged, and nothing is logged when none did.
        integrations.bindAll();
        if (!integrations.bound().isEmpty()) {
            log.info("Integrations bound: {}", String.join(", ", integrations.bound()));
        }

        // The API facade stands only once the core has come up. It is cleared on
        // disable so other plugins never reach a registry whose inside has been emptied.
        CrownAllInOne.initialise(services);

        log.info("{} {} enabled.",
                LicenseGate.productName(channel), getPluginMeta().getVersion());
    }

    /** Register the built-in and premium modules. */
    private void registerModules() {
        modules.register(new ProfileModule());
        modules.register(new AuditModule());
        modules.register(new CooldownModule());
        modules.register(new NotificationModule());
        modules.register(new CollectionModule());
        modules.register(new TeleportModule());
        modules.register(new SpawnModule());
        modules.register(new HomeModule());
        modules.register(new WarpModule());
        modules.register(new BackModule());
        modules.register(new TpaModule());
        modules.register(new RtpModule());
        modules.register(new KitModule());
        modules.register(new MessageModule());
        modules.register(new AfkModule());
        modules.register(new PlayerStateModule());
        modules.register(new InventoryModule());
        modules.register(new InfoModule());
        modules.register(new NickModule());
        modules.register(new StaffModule());
        // Premium modules join before Admin so that Admin's module list includes them.
        registerPremiumModules();
        // Admin is registered last; its help data reads the running modules.
        var help = new HelpServiceImpl(helpRegistry, commandRegistrar, this,
                () -> modules.all().stream()
                        .filter(m -> m.state().isRunning())
                        .map(RegisteredModule::descriptor).toList());
        modules.register(new AdminModule(modules, configManager, messages, caches, storage,
                debugChannels, services, help,
                getPluginMeta().getVersion(), CrownAllInOne.apiVersion()));
    }

    /** Paid-edition modules; present only when the premium classes are on the classpath. */
    private void registerPremiumModules() {
        try {
            // Looked up by name so the free build needs no compile-time reference. registerAll is
            // static, hence the null target.
            Class<?> premium = Class.forName("studios.crown.allinone.premium.PremiumModules");
            premium.getMethod("registerAll", ModuleManager.class).invoke(null, modules);
        } catch (ClassNotFoundException absent) {
            log.info("Free build: premium modules are not included.");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not register premium modules.", e);
        }
    }

    /**
     * Bring the schema to the latest shipped version before any module touches storage.
     * Runs before messages and modules exist, so its failure reports in English and
     * carries the manual recovery step rather than going through the message service.
     */
    private void runMigrations() {
        var runner = new MigrationRunner(storage.dialect(), getClass().getClassLoader(), log);
        try (Connection connection = storage.startupConnection()) {
            int version = runner.migrate(connection);
            // The storage provider keeps the version the schema was brought to.
            storage.schemaVersion(version);
        } catch (SQLException e) {
            // The startup connection is already closed by the try-with-resources block when this
            // is thrown.
            throw new StorageException("Database migration failed. The plugin cannot start against "
                    + "an unknown schema; restore from backup or fix the database and restart.", e);
        }
    }

    @Override
    public void onDisable() {
        // The log is the first field onEnable sets, so null means onEnable never ran.
        if (log == null) {
            return; // never enabled
        }

        if (modules != null) {
            // Modules go down first, while services, caches, tasks and storage are still live for
            // them to use.
            modules.disableAll();
        }
        if (menus != null) {
            menus.closeAll();
        }
        if (integrations != null) {
            integrations.unbindAll();
        }
        // Out of service before the inside is emptied, so other plugins cannot reach it.
        CrownAllInOne.shutdown();
        if (services != null) {
            services.clear();
        }
        if (caches != null) {
            caches.shutdown();
        }
        if (tasks != null) {
            // This waits up to the configured timeout so that queued tasks can still reach storage
            // before it closes.
            tasks.shutdown(shutdownTimeout);
        }
        if (storage != null) {
            storage.close(); // last — everything above may have written on its way out
        }
        log.info("{} disabled.", LicenseGate.productName(channel));
    }
}
