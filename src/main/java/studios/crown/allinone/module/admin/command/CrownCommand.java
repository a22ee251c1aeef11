/*
 * Builds the Brigadier tree for /crownstudios and carries out each subcommand against the core
 * subsystems it is given. The root needs crownstudios.admin.use, and each top-level branch adds
 * its own permission check in requires. Every executor reads the sender from the command source
 * and reads or changes the module manager, config, messages, caches, debug channels or storage
 * pool. It reports only through message keys filled with placeholders, and it returns
 * Command.SINGLE_SUCCESS on success or 0 when it refuses. reloadFor is public so the admin panel
 * reuses the same reload sequence outside Brigadier.
 */
package studios.crown.allinone.module.admin.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import org.bukkit.entity.Player;

import studios.crown.allinone.api.cache.CacheStats;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.module.ModuleState;
import studios.crown.allinone.api.storage.PoolSnapshot;
import studios.crown.allinone.core.cache.CacheRegistry;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.config.ConfigManager;
import studios.crown.allinone.core.logging.DebugChannels;
import studios.crown.allinone.core.message.MessageServiceImpl;
import studios.crown.allinone.core.module.ModuleManager;
import studios.crown.allinone.core.module.RegisteredModule;
import studios.crown.allinone.core.service.ServiceRegistryImpl;
import studios.crown.allinone.core.storage.HikariStorageProvider;
import studios.crown.allinone.module.admin.gui.AdminPanel;

/**
 * The administration command tree, in Brigadier.
 *
 * <p>Each top-level branch checks its own permission on top of the root's
 * {@code crownstudios.admin.use}. A node without permission is simply absent
 * from completion and refuses execution.
 */
public final class CrownCommand {

    private final ModuleManager modules;
    private final ConfigManager configManager;
    private final MessageServiceImpl messages;
    private final CacheRegistry caches;
    private final HikariStorageProvider storage;
    private final DebugChannels debugChannels;
    private final ServiceRegistryImpl services;
    private final String pluginVersion;
    private final String apiVersion;
    /**
     * Opened by the panel subcommand for player senders; this class never creates or closes it.
     */
    private final AdminPanel panel;

    public CrownCommand(ModuleManager modules, ConfigManager configManager, MessageServiceImpl messages,
            CacheRegistry caches, HikariStorageProvider storage, DebugChannels debugChannels,
            ServiceRegistryImpl services, String pluginVersion, String apiVersion, AdminPanel panel) {
        this.panel = panel;
        this.modules = modules;
        this.configManager = configManager;
        this.messages = messages;
        this.caches = caches;
        this.storage = storage;
        this.debugChannels = debugChannels;
        this.services = services;
        this.pluginVersion = pluginVersion;
        this.apiVersion = apiVersion;
    }

    /** Builds a fresh node tree. */
    public LiteralArgumentBuilder<CommandSourceStack> build() {
        // Because requires sits on the root, a sender without crownstudios.admin.use fails every
        // subcommand too, whatever branch permissions they hold. A bare /crownstudios falls
        // through to showUsage.
        return Commands.literal("crownstudios")
            .requires(source -> source.getSender().hasPermission("crownstudios.admin.use"))
            .executes(this::showUsage)
            .then(Commands.literal("version")
                .requires(source -> source.getSender().hasPermission("crownstudios.admin.version"))
                .executes(this::showVersion))
            .then(Commands.literal("reload")
                .requires(source -> source.getSender().hasPermission("crownstudios.admin.reload"))
                .executes(this::reload))
            .then(Commands.literal("panel")
                .requires(source -> source.getSender().hasPermission("crownstudios.admin.modules"))
                .executes(context -> {
                    // Senders.player yields empty for non-player sources such as the console; they
                    // get the players-only message and a 0 result, because the panel is a menu
                    // that needs a player to open it on.
                    java.util.Optional<Player> player = Senders.player(context.getSource());
                    if (player.isEmpty()) {
                        this.messages.send(context.getSource().getSender(), "common.players-only");
                        return 0;
                    }
                    this.panel.open(player.get());
                    return Command.SINGLE_SUCCESS;
                }))
            .then(modulesBranch())
            .then(debugBranch())
            .then(cacheBranch())
            .then(Commands.literal("database")
                .requires(source -> source.getSender().hasPermission("crownstudios.admin.database"))
                .executes(this::databaseStatus));
    }

    /**
     * info, enable and disable have no requires of their own, so crownstudios.admin.modules alone
     * allows enabling and disabling modules. StringArgumentType.word() takes a single space-free
     * token as the module id.
     */
    private LiteralArgumentBuilder<CommandSourceStack> modulesBranch() {
        return Commands.literal("modules")
            .requires(source -> source.getSender().hasPermission("crownstudios.admin.modules"))
            .executes(context -> listModules(context))
            .then(Commands.literal("info")
                .then(Commands.argument("module", StringArgumentType.word())
                    .suggests(moduleSuggestions())
                    .executes(this::moduleInfo)))
            .then(Commands.literal("enable")
                .then(Commands.argument("module", StringArgumentType.word())
                    .suggests(moduleSuggestions())
                    .executes(this::enableModule)))
            .then(Commands.literal("disable")
                .then(Commands.argument("module", StringArgumentType.word())
                    .suggests(moduleSuggestions())
                    .executes(this::disableModule)));
    }

    /**
     * A bare module argument has no executes, so /crownstudios debug mymod without on or off is
     * incomplete. Brigadier picks a matching literal child over the sibling argument, so the word
     * stats always reaches showStats, never the module argument.
     */
    private LiteralArgumentBuilder<CommandSourceStack> debugBranch() {
        return Commands.literal("debug")
            .requires(source -> source.getSender().hasPermission("crownstudios.admin.debug"))
            .executes(context -> listDebug(context))
            .then(Commands.literal("stats")
                .executes(this::showStats))
            .then(Commands.argument("module", StringArgumentType.word())
                .suggests(moduleSuggestions())
                .then(Commands.literal("on")
                    .executes(context -> setDebug(context, true)))
                .then(Commands.literal("off")
                    .executes(context -> setDebug(context, false))));
    }

    /**
     * /crownstudios cache clear with nothing after it clears every cache. greedyString takes the
     * rest of the line, spaces included, as one cache name.
     */
    private LiteralArgumentBuilder<CommandSourceStack> cacheBranch() {
        return Commands.literal("cache")
            .requires(source -> source.getSender().hasPermission("crownstudios.admin.cache"))
            .executes(this::cacheStats)
            .then(Commands.literal("clear")
                .executes(this::clearAllCaches)
                .then(Commands.argument("cache", StringArgumentType.greedyString())
                    .suggests(cacheSuggestions())
                    .executes(this::clearCache)));
    }

    /**
     * Matches by case-insensitive prefix but suggests each id in its registered casing; for
     * example, typed EC becomes ec and matches an id such as Economy. An empty remainder matches
     * every registered module.
     */
    private SuggestionProvider<CommandSourceStack> moduleSuggestions() {
        return (context, builder) -> {
            String remaining = builder.getRemaining().toLowerCase(java.util.Locale.ROOT);
            this.modules.all().stream()
                .map(RegisteredModule::id)
                .filter(id -> id.toLowerCase(java.util.Locale.ROOT).startsWith(remaining))
                .forEach(builder::suggest);
            return builder.buildFuture();
        };
    }

    private SuggestionProvider<CommandSourceStack> cacheSuggestions() {
        return (context, builder) -> {
            // The remainder is whatever follows clear, which the greedy argument may extend past
            // spaces, so a multi-word prefix is compared against whole cache names.
            String remaining = builder.getRemaining().toLowerCase(java.util.Locale.ROOT);
            this.caches.allStats().stream()
                .map(CacheStats::name)
                .filter(name -> name.toLowerCase(java.util.Locale.ROOT).startsWith(remaining))
                .forEach(builder::suggest);
            return builder.buildFuture();
        };
    }

    private int showUsage(CommandContext<CommandSourceStack> context) {
        var sender = context.getSource().getSender();
        this.messages.send(sender, "admin.header");
        this.messages.send(sender, "admin.usage");
        return Command.SINGLE_SUCCESS;
    }

    private int showVersion(CommandContext<CommandSourceStack> context) {
        var sender = context.getSource().getSender();
        // The server and Java versions are read live from the sender's server and the running JVM;
        // only the plugin and API versions come from the constructor. enabled and total let the
        // message show figures such as 7 of 9 modules.
        this.messages.send(sender, "admin.version",
            Placeholders.text("version", this.pluginVersion),
            Placeholders.text("api-version", this.apiVersion),
            Placeholders.text("server", sender.getServer().getVersion()),
            Placeholders.text("java", Runtime.version().toString()),
            Placeholders.number("enabled", this.modules.enabledCount()),
            Placeholders.number("total", this.modules.all().size()));
        return Command.SINGLE_SUCCESS;
    }

    private int reload(CommandContext<CommandSourceStack> context) {
        return reloadFor(context.getSource().getSender());
    }

    /** Reloads the configuration, messages and every module for any sender; the panel reuses this path. */
    public int reloadFor(org.bukkit.command.CommandSender sender) {
        long started = System.nanoTime();
        try {
            int files = this.configManager.reload();
            this.messages.reload();
            int notified = this.modules.reloadAll();
            // Integer division truncates to whole milliseconds, for example 12_345_678 ns gives 12
            // ms. The figure covers only the reload steps, not the messages sent afterwards.
            long millis = (System.nanoTime() - started) / 1_000_000L;

            this.messages.send(sender, "admin.reload.success",
                Placeholders.number("count", files),
                Placeholders.number("modules", notified),
                Placeholders.number("ms", millis));
            // The restart-required notice is sent after every successful reload, not only when
            // something changed.
            this.messages.send(sender, "admin.reload.restart-required");

            // missingKeys() is read after the message reload, so it reflects the newly loaded
            // files; the keys are joined in the order the collection returns them.
            if (!this.messages.missingKeys().isEmpty()) {
                this.messages.send(sender, "admin.reload.missing-keys",
                    Placeholders.number("count", this.messages.missingKeys().size()),
                    Placeholders.text("keys", String.join(", ", this.messages.missingKeys())));
            }
            return Command.SINGLE_SUCCESS;
        } catch (RuntimeException e) {
            this.messages.send(sender, "admin.reload.failed",
                Placeholders.text("error", String.valueOf(e.getMessage())));
            return 0;
        }
    }

    private int listModules(CommandContext<CommandSourceStack> context) {
        var sender = context.getSource().getSender();
        this.messages.send(sender, "admin.modules.header",
            Placeholders.number("enabled", this.modules.enabledCount()),
            Placeholders.number("failed", this.modules.problemCount()));
        // Problem modules report their failure reason, or unknown if none was recorded, in place
        // of enable time; continue keeps them from also printing the normal entry.
        for (RegisteredModule module : this.modules.all()) {
            if (module.state().isProblem()) {
                this.messages.send(sender, "admin.modules.entry-problem",
                    Placeholders.text("id", module.id()),
                    Placeholders.component("state", stateComponent(module.state())),
                    Placeholders.text("reason", module.failureReason().orElse("unknown")));
                continue;
            }
            this.messages.send(sender, "admin.modules.entry",
                Placeholders.text("id", module.id()),
                Placeholders.component("state", stateComponent(module.state())),
                Placeholders.number("ms", module.enableMillis()));
        }
        return Command.SINGLE_SUCCESS;
    }

    private int moduleInfo(CommandContext<CommandSourceStack> context) {
        var sender = context.getSource().getSender();
        String id = StringArgumentType.getString(context, "module");
        // The lookup uses the id as typed, but later lookups use module.id(), so owned services
        // are keyed by the registered id.
        java.util.Optional<RegisteredModule> found = this.modules.find(id);
        if (found.isEmpty()) {
            this.messages.send(sender, "admin.modules.not-found", Placeholders.text("id", id));
            return 0;
        }
        RegisteredModule module = found.get();
        java.util.List<String> owned = this.services.servicesOwnedBy(module.id());
        this.messages.send(sender, "admin.modules.info",
            Placeholders.text("id", module.id()),
            Placeholders.text("name", module.descriptor().displayName()),
            Placeholders.component("state", stateComponent(module.state())),
            Placeholders.number("ms", module.enableMillis()),
            Placeholders.text("depends", joinOrNone(module.descriptor().dependsOn())),
            Placeholders.text("soft-depends", joinOrNone(module.descriptor().softDependsOn())),
            Placeholders.text("services", joinOrNone(owned)),
            Placeholders.text("reason", module.failureReason().orElse("-")));
        return Command.SINGLE_SUCCESS;
    }

    private int enableModule(CommandContext<CommandSourceStack> context) {
        var sender = context.getSource().getSender();
        String id = StringArgumentType.getString(context, "module");
        // An empty Optional means the module manager enabled the module; a present value is its
        // refusal or error text, shown to the sender unchanged.
        java.util.Optional<String> problem = this.modules.enable(id);
        if (problem.isPresent()) {
            this.messages.send(sender, "admin.modules.failed",
                Placeholders.text("id", id), Placeholders.text("reason", problem.get()));
            return 0;
        }
        this.messages.send(sender, "admin.modules.enabled", Placeholders.text("id", id));
        // The caveat message follows every successful enable or disable.
        this.messages.send(sender, "admin.modules.command-caveat");
        return Command.SINGLE_SUCCESS;
    }

    private int disableModule(CommandContext<CommandSourceStack> context) {
        var sender = context.getSource().getSender();
        String id = StringArgumentType.getString(context, "module");
        java.util.Optional<String> problem = this.modules.disable(id);
        if (problem.isPresent()) {
            this.messages.send(sender, "admin.modules.failed",
                Placeholders.text("id", id), Placeholders.text("reason", problem.get()));
            return 0;
        }
        this.messages.send(sender, "admin.modules.disabled", Placeholders.text("id", id));
        this.messages.send(sender, "admin.modules.command-caveat");
        return Command.SINGLE_SUCCESS;
    }

    private int listDebug(CommandContext<CommandSourceStack> context) {
        var sender = context.getSource().getSender();
        java.util.List<String> enabled = this.debugChannels.enabledModules();
        if (enabled.isEmpty()) {
            this.messages.send(sender, "admin.debug.none");
        } else {
            this.messages.send(sender, "admin.debug.list",
                Placeholders.text("modules", String.join(", ", enabled)));
        }
        return Command.SINGLE_SUCCESS;
    }

    private int setDebug(CommandContext<CommandSourceStack> context, boolean enable) {
        var sender = context.getSource().getSender();
        // The module must exist before a debug channel is toggled, but the channel itself is keyed
        // by the id exactly as typed.
        String id = StringArgumentType.getString(context, "module");
        if (this.modules.find(id).isEmpty()) {
            this.messages.send(sender, "admin.modules.not-found", Placeholders.text("id", id));
            return 0;
        }
        if (enable) {
            this.debugChannels.enable(id);
            this.messages.send(sender, "admin.debug.enabled", Placeholders.text("module", id));
        } else {
            this.debugChannels.disable(id);
            this.messages.send(sender, "admin.debug.disabled", Placeholders.text("module", id));
        }
        return Command.SINGLE_SUCCESS;
    }

    private int showStats(CommandContext<CommandSourceStack> context) {
        var sender = context.getSource().getSender();
        this.messages.send(sender, "admin.debug.stats-header");
        // Only modules whose state reports isRunning are listed, each with its enable time. Pool
        // figures follow in one line, whatever the module count.
        this.modules.all().stream()
            .filter(module -> module.state().isRunning())
            .forEach(module -> this.messages.send(sender, "admin.debug.stats-module",
                Placeholders.text("id", module.id()),
                Placeholders.number("ms", module.enableMillis())));

        PoolSnapshot snapshot = this.storage.poolSnapshot();
        this.messages.send(sender, "admin.debug.stats-storage",
            Placeholders.number("queries", snapshot.totalQueries()),
            Placeholders.number("avg", snapshot.averageMillis(), 2),
            Placeholders.number("failures", snapshot.totalFailures()));
        return Command.SINGLE_SUCCESS;
    }

    private int cacheStats(CommandContext<CommandSourceStack> context) {
        var sender = context.getSource().getSender();
        // With no registered caches the empty message replaces the header and the method still
        // counts as a success.
        java.util.List<CacheStats> stats = this.caches.allStats();
        if (stats.isEmpty()) {
            this.messages.send(sender, "admin.cache.empty");
            return Command.SINGLE_SUCCESS;
        }
        this.messages.send(sender, "admin.cache.header");
        for (CacheStats entry : stats) {
            this.messages.send(sender, "admin.cache.entry",
                Placeholders.text("name", entry.name()),
                Placeholders.number("size", entry.size()),
                Placeholders.number("hit-rate", entry.hitRatePercent(), 1),
                Placeholders.number("hits", entry.hits()),
                Placeholders.number("misses", entry.misses()));
        }
        return Command.SINGLE_SUCCESS;
    }

    private int clearCache(CommandContext<CommandSourceStack> context) {
        var sender = context.getSource().getSender();
        String name = StringArgumentType.getString(context, "cache");
        // Mapping the found cache to its clear() result makes an empty Optional mean that no cache
        // has this name; a present value is what clear() returned, reported as the count. The name
        // is echoed as typed.
        java.util.Optional<Integer> removed = this.caches.find(name).map(cache -> cache.clear());
        if (removed.isEmpty()) {
            this.messages.send(sender, "admin.cache.not-found", Placeholders.text("name", name));
            return 0;
        }
        this.messages.send(sender, "admin.cache.cleared",
            Placeholders.text("name", name), Placeholders.number("count", removed.get().intValue()));
        return Command.SINGLE_SUCCESS;
    }

    private int clearAllCaches(CommandContext<CommandSourceStack> context) {
        var sender = context.getSource().getSender();
        // The total comes from clearAll() and is reported as a single count for all caches
        // together.
        int cleared = this.caches.clearAll();
        this.messages.send(sender, "admin.cache.cleared-all", Placeholders.number("count", cleared));
        return Command.SINGLE_SUCCESS;
    }

    private int databaseStatus(CommandContext<CommandSourceStack> context) {
        var sender = context.getSource().getSender();
        // The pool snapshot and the health check are two separate reads, so their figures are not
        // taken at one instant.
        PoolSnapshot snapshot = this.storage.poolSnapshot();
        boolean healthy = this.storage.isHealthy();
        this.messages.send(sender, "admin.database.status",
            Placeholders.text("type", this.storage.dialect().id()),
            Placeholders.component("healthy", healthy
                ? net.kyori.adventure.text.Component.text("yes", net.kyori.adventure.text.format.NamedTextColor.GREEN)
                : net.kyori.adventure.text.Component.text("no", net.kyori.adventure.text.format.NamedTextColor.RED)),
            Placeholders.number("schema", this.storage.schemaVersion()),
            Placeholders.number("active", snapshot.active()),
            Placeholders.number("idle", snapshot.idle()),
            Placeholders.number("waiting", snapshot.waiting()),
            Placeholders.number("queries", snapshot.totalQueries()),
            Placeholders.number("avg", snapshot.averageMillis(), 2),
            Placeholders.number("failures", snapshot.totalFailures()));
        return Command.SINGLE_SUCCESS;
    }

    private static net.kyori.adventure.text.Component stateComponent(ModuleState state) {
        // A switch expression over the enum without a default must cover every ModuleState
        // constant, so adding a state fails compilation until it gets a colour here.
        net.kyori.adventure.text.format.NamedTextColor colour = switch (state) {
            case ENABLED -> net.kyori.adventure.text.format.NamedTextColor.GREEN;
            case LOADED -> net.kyori.adventure.text.format.NamedTextColor.AQUA;
            case FAILED -> net.kyori.adventure.text.format.NamedTextColor.RED;
            case SKIPPED -> net.kyori.adventure.text.format.NamedTextColor.GOLD;
            case DISABLED, DISABLED_BY_CONFIG -> net.kyori.adventure.text.format.NamedTextColor.GRAY;
            case REGISTERED -> net.kyori.adventure.text.format.NamedTextColor.DARK_GRAY;
        };
        // The label is the constant's name in lower case with underscores turned into spaces; for
        // example, DISABLED_BY_CONFIG becomes disabled by config in gray.
        return net.kyori.adventure.text.Component.text(state.name().toLowerCase(java.util.Locale.ROOT).replace('_', ' '), colour);
    }

    private static String joinOrNone(java.util.Collection<String> values) {
        // Sorting gives a stable order whatever the collection's own order; for example, storage
        // and economy print as economy, storage. An empty collection prints none instead of a
        // blank.
        return values.isEmpty() ? "none" : String.join(", ", values.stream().sorted().toList());
    }
}
