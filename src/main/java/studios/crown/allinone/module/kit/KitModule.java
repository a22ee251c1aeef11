/*
 * Loads kit definitions from config, builds the kit service with its storage, clock, collection
 * box and lazily resolved economy, and registers it for other modules. onLoad must run first: it
 * fills every field and declares the `kit` and `kits` commands. onEnable then registers the
 * session listener and loads claims for players already online, and onReload swaps in new kits,
 * the full-inventory policy and the menu title. Every claim, whether from a command, the menu or a
 * first join, goes through the service, and replies are sent on the main executor. The listener
 * loads each player's claims before login, releases them on a denied login or on quit, and grants
 * first-join kits to new players.
 */
package studios.crown.allinone.module.kit;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.cache.SessionCache;
import studios.crown.allinone.api.collection.CollectionBoxService;
import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.economy.EconomyService;
import studios.crown.allinone.api.gui.MenuService;
import studios.crown.allinone.api.kit.Kit;
import studios.crown.allinone.api.kit.KitService;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;
import studios.crown.allinone.core.gui.LayoutParser;
import studios.crown.allinone.core.gui.MenuStyle;
import studios.crown.allinone.core.item.ItemParser;
import studios.crown.allinone.module.kit.config.KitLoader;
import studios.crown.allinone.module.kit.gui.KitMenu;
import studios.crown.allinone.module.kit.model.KitClaim;
import studios.crown.allinone.module.kit.repository.KitClaimRepository;
import studios.crown.allinone.module.kit.service.KitServiceImpl;
import studios.crown.allinone.util.Text;

/**
 * Every field below is null until onLoad runs, so listeners, commands and menus only work once
 * onLoad has completed.
 */
public final class KitModule implements studios.crown.allinone.api.module.Module {

    /** The menu's default layout: 9 symbols per row. */
    private static final List<String> DEFAULT_LAYOUT =
            List.of("#########", "#.......#", "#.......#", "##<#x#>##");

    /**
     * The same instance is handed to the session listener, so claims loaded at login and claims
     * made by commands share one session cache.
     */
    private KitServiceImpl service;
    private KitLoader loader;
    private MessageService messages;
    private PlayerLookup lookup;
    private AuditService audit;
    private TaskService tasks;
    /**
     * Parsed only in onLoad; onReload leaves it unchanged, which is why its log line says layout
     * changes need a restart.
     */
    private LayoutParser.Layout layout;
    private MenuStyle style;
    private MenuService menus;
    /**
     * Replaced on reload; each time a menu opens it is parsed again, so a new title shows in menus
     * opened after the reload.
     */
    private String guiTitle;
    private ModuleContext context;

    /** The price formatted by the available economy (fallback: the plain number). */
    private Component price(Kit kit) {
        // A kit without a price is shown as zero rather than failing; for example, a free kit
        // shows as the economy's format of 0.
        BigDecimal amount = kit.price().orElse(BigDecimal.ZERO);
        // The economy is looked up on every call, not cached, so it is used whenever it is
        // registered at that moment. Without one, a price of 12.50 renders as the plain text
        // "12.50".
        return context.services().get(EconomyService.class)
                .map(economy -> economy.format(economy.defaultCurrency(), amount))
                .orElseGet(() -> Component.text(amount.toPlainString()));
    }

    @Override
    public ModuleDescriptor descriptor() {
        // The first set matches the services onLoad requires (audit, collection box). The second
        // matches those only looked up on demand: vanish from staff, and economy.
        return new ModuleDescriptor("kit", "Kits", Set.of("audit", "collection"), Set.of("staff", "economy"), true);
    }

    @Override
    public void onLoad(ModuleContext context) {
        this.context = context;
        this.messages = context.messages();
        this.audit = context.services().require(AuditService.class);
        this.tasks = context.tasks();
        this.menus = context.menus();
        this.loader = new KitLoader(new ItemParser(context.messages(), context.logger()), context.logger());
        this.style = MenuStyle.standard(context.messages());
        this.guiTitle = context.config().getString("gui.title", "<dark_gray>Kits");
        // A missing or invalid configured layout falls back to DEFAULT_LAYOUT; problems are
        // reported through the module logger under the "gui.layout" path.
        this.layout = LayoutParser.parse(context.config().getStringList("gui.layout"), DEFAULT_LAYOUT,
                "gui.layout", context.logger());

        SessionCache<Map<String, KitClaim>> claims =
                context.caches().sessionCache("claims");
        Map<String, Kit> kits = loader.load(context.config());
        // The clock is passed as a supplier and the economy as a lookup that runs when called, so
        // the service reads both at claim time. The full-inventory policy defaults to "refuse"
        // when the key is absent.
        this.service = new KitServiceImpl(claims, context.storage(),
                new KitClaimRepository(context.storage().dialect()), context.plugin().getServer(),
                context.tasks(), context.logger(), System::currentTimeMillis,
                context.services().require(CollectionBoxService.class),
                () -> context.services().get(EconomyService.class), kits,
                KitServiceImpl.FullInventoryPolicy.parse(context.config().getString("full-inventory", "refuse")));
        // Registered after the service is fully built, so other modules never see a half-built
        // instance.
        context.services().register(KitService.class, service);
        // Vanish is resolved lazily, as the economy is above.
        this.lookup = new PlayerLookup(context.plugin().getServer(),
                () -> context.services().get(VanishService.class));

        // Command trees come from method references, so the builders run only when the command
        // system builds them, after the fields above are set.
        context.commands().declare(CommandSpec.of("kit", "Claim a kit.", this::kitCommand));
        context.commands().declare(CommandSpec.of("kits", "Browse the kits.", this::kitsCommand));
        context.logger().info("Loaded {} kit(s).", kits.size());
    }

    @Override
    public void onEnable(ModuleContext context) {
        // The listener keeps a reference to this module so its join handler can call
        // grantFirstJoinKits.
        context.registerListener(new SessionListener(service, context.logger(), this));
        // Load the claims of players who are already online.
        for (Player online : context.plugin().getServer().getOnlinePlayers()) {
            // Covers players who were online before the module was enabled and so never fired
            // onPreLogin. Errors are only logged and do not stop the enable.
            // Not on the task pool: hydrate blocks on a storage query that needs a pool thread.
            java.util.concurrent.CompletableFuture.runAsync(() -> service.hydrate(online.getUniqueId()))
                    .exceptionally(error -> {
                        context.logger().error("Could not load kit claims for " + online.getName(), error);
                        return null;
                    });
        }
    }

    @Override
    public void onReload(ModuleContext context) {
        // Reuses the loader built in onLoad; the service receives the new kit map and policy
        // together in one reload call.
        Map<String, Kit> kits = loader.load(context.config());
        service.reload(kits, KitServiceImpl.FullInventoryPolicy.parse(
                context.config().getString("full-inventory", "refuse")));
        this.guiTitle = context.config().getString("gui.title", "<dark_gray>Kits");
        context.logger().info("Reloaded {} kit(s). Menu layout changes need a restart.", kits.size());
    }

    private LiteralArgumentBuilder<CommandSourceStack> kitCommand() {
        // With no argument the kit browser opens; with a kit id the sender claims it; with a kit
        // id and a player name, staff give it away. The requires check calls availableNames, so
        // for players it works out the kits within reach each time it runs.
        return Commands.literal("kit")
                // Allow browsing with a global permission or when some kit is within reach.
                .requires(source -> Senders.hasAny(source, "crownstudios.kit.list",
                        "crownstudios.kit.give") || !availableNames(source).isEmpty())
                .executes(this::openBrowser)
                .then(Commands.argument("kit", StringArgumentType.word())
                        .suggests(Suggestions.of(this::availableNames))
                        .executes(this::claimSelf)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(source -> Senders.has(source, "crownstudios.kit.give"))
                                .suggests(Suggestions.of(source -> lookup.visibleNames(source.getSender())))
                                .executes(this::giveOther)));
    }

    /**
     * A plain alias for the browser, gated only by the list permission.
     */
    private LiteralArgumentBuilder<CommandSourceStack> kitsCommand() {
        return Commands.literal("kits")
                .requires(source -> Senders.has(source, "crownstudios.kit.list"))
                .executes(this::openBrowser);
    }

    /** Console: a text list. Player: the interactive browser. */
    private int openBrowser(CommandContext<CommandSourceStack> context) {
        // Console senders have no Player, so they get a text list of kit ids; an empty kit set is
        // handled by Text.joinOrDash.
        var sender = context.getSource().getSender();
        Optional<Player> player = Senders.player(context.getSource());
        if (player.isEmpty()) {
            List<String> names = new ArrayList<>();
            service.kits().forEach(kit -> names.add(kit.id()));
            messages.send(sender, "kit.list", Placeholders.text("kits", Text.joinOrDash(names)));
            return Command.SINGLE_SUCCESS;
        }
        openMenu(player.get());
        return Command.SINGLE_SUCCESS;
    }

    private void openMenu(Player player) {
        // The menu's claim callback claims for the viewer as both actor and target, with
        // staffGranted false, so the same rules apply as for /kit <id>.
        menus.open(player, new KitMenu(messages.parse(guiTitle), layout, style, service, messages,
                player, this::price, (viewer, kit) -> claim(viewer, viewer, kit, false)));
    }

    private int claimSelf(CommandContext<CommandSourceStack> context) {
        Optional<Player> player = Senders.player(context.getSource());
        if (player.isEmpty()) {
            messages.send(context.getSource().getSender(), "common.players-only");
            return 0;
        }
        String id = StringArgumentType.getString(context, "kit");
        Optional<Kit> kit = service.kit(id);
        // The permission check lives here for self-claims; giveOther does not call isPermittedFor
        // and passes staffGranted true to the service instead.
        if (kit.isEmpty() || !kit.get().isPermittedFor(player.get())) {
            // Without access, "does not exist" is not told apart from "no permission".
            messages.send(player.get(), "kit.not-found", Placeholders.text("kit", id));
            return 0;
        }
        claim(player.get(), player.get(), kit.get(), false);
        return Command.SINGLE_SUCCESS;
    }

    private int giveOther(CommandContext<CommandSourceStack> context) {
        var sender = context.getSource().getSender();
        String id = StringArgumentType.getString(context, "kit");
        String targetName = StringArgumentType.getString(context, "player");

        Optional<Kit> kit = service.kit(id);
        // An unknown kit is checked before the player lookup, so a bad kit id is reported even
        // when the player name is also wrong.
        if (kit.isEmpty()) {
            messages.send(sender, "kit.not-found", Placeholders.text("kit", id));
            return 0;
        }
        // The sender is passed to the lookup, which was built with the vanish supplier, so the
        // outcome can depend on who is asking.
        Optional<Player> target = lookup.online(sender, targetName);
        if (target.isEmpty()) {
            messages.send(sender, "common.player-not-found", Placeholders.text("player", targetName));
            return 0;
        }
        claim(sender, target.get(), kit.get(), true);
        return Command.SINGLE_SUCCESS;
    }

    private void claim(CommandSender actor, Player target, Kit kit, boolean staffGranted) {
        // The service's future may finish on another thread; thenAcceptAsync on the main executor
        // keeps the messaging and audit calls on the server thread.
        service.claim(target, kit, staffGranted).thenAcceptAsync(result -> {
            switch (result) {
                // Only a success messages the target. Every failure goes to the actor, so a staff
                // give that hits a cooldown tells the staff member and the target hears nothing.
                case CLAIMED -> {
                    messages.send(target, "kit.claimed", Placeholders.text("kit", kit.displayName()));
                    if (staffGranted) {
                        messages.send(actor, "kit.given", Placeholders.text("kit", kit.displayName()),
                                Placeholders.text("player", target.getName()));
                        // The audit entry is written only for staff grants that actually
                        // succeeded, not for self-claims or failed gives.
                        audit.record(actor, "KIT_GIVE", target.getName(), kit.id());
                    }
                }
                case COOLDOWN -> messages.send(actor, "kit.cooldown",
                        Placeholders.text("kit", kit.displayName()), Placeholders.duration("time",
                                service.cooldownRemaining(target.getUniqueId(), kit).orElse(Duration.ZERO)));
                case ONE_TIME_USED -> messages.send(actor, "kit.one-time-used",
                        Placeholders.text("kit", kit.displayName()));
                case NO_PERMISSION -> messages.send(actor, "kit.no-permission",
                        Placeholders.text("kit", kit.displayName()));
                case INVENTORY_FULL -> messages.send(actor, "kit.inventory-full",
                        Placeholders.text("kit", kit.displayName()));
                case INSUFFICIENT_FUNDS -> messages.send(actor, "kit.insufficient-funds",
                        Placeholders.text("kit", kit.displayName()),
                        Placeholders.component("price", price(kit)));
                case NO_ECONOMY -> messages.send(actor, "kit.no-economy",
                        Placeholders.text("kit", kit.displayName()));
                case CANCELLED -> messages.send(actor, "common.cancelled");
                // Any other result value falls through to the generic storage error message.
                default -> messages.send(actor, "common.storage-error");
            }
        }, tasks.mainExecutor());
    }

    /** Kits marked as "first join". */
    void grantFirstJoinKits(Player player) {
        // First-join kits are claimed with staffGranted true; only a successful claim is
        // announced, and other results are silently dropped.
        for (Kit kit : service.firstJoinKits()) {
            service.claim(player, kit, true).thenAcceptAsync(result -> {
                if (result == KitService.ClaimResult.CLAIMED)
                    messages.send(player, "kit.claimed", Placeholders.text("kit", kit.displayName()));
            }, tasks.mainExecutor());
        }
    }

    private Collection<String> availableNames(CommandSourceStack source) {
        Optional<Player> player = Senders.player(source);
        List<String> names = new ArrayList<>();
        // The console completes against every kit; a player, filtered to the kits within reach.
        List<Kit> visible = player.map(service::availableTo).orElseGet(service::kits);
        visible.forEach(kit -> names.add(kit.id()));
        return names;
    }

    /**
     * Preloads the claims before joining, hands out the first-join kits and releases the
     * session on quit.
     */
    private record SessionListener(KitServiceImpl service, ModuleLogger logger, KitModule module)
            implements Listener {

        @EventHandler(priority = EventPriority.NORMAL)
        public void onPreLogin(AsyncPlayerPreLoginEvent event) {
            // Skips players an earlier handler has already denied, so no claims are loaded for a
            // login that will not go ahead.
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
            try {
                // Runs on the pre-login thread and blocks until the claims are loaded, so they are
                // ready before the player enters the world.
                service.hydrate(event.getUniqueId());
            } catch (RuntimeException e) {
                // Fail-open: the player joins anyway.
                logger.error("Could not load kit claims for " + event.getName()
                        + "; cooldowns will not apply this session", e);
            }
        }

        /**
         * A handler after the load may still deny the login, and then no quit ever releases it. A
         * player already online keeps theirs.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onPreLoginResult(AsyncPlayerPreLoginEvent event) {
            // MONITOR priority sees the final login result after every other handler. A player
            // with the same id who is already online keeps their session, so their live claims are
            // not released.
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED
                    && Bukkit.getPlayer(event.getUniqueId()) == null) {
                service.release(event.getUniqueId());
            }
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onJoin(PlayerJoinEvent event) {
            // hasPlayedBefore is false only on a player's first join to the server, so first-join
            // kits are granted once per player.
            if (!event.getPlayer().hasPlayedBefore()) module.grantFirstJoinKits(event.getPlayer());
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onQuit(PlayerQuitEvent event) {
            // Releasing on quit pairs with the hydrate in onPreLogin, so each session cache entry
            // lasts one online session.
            service.release(event.getPlayer().getUniqueId());
        }
    }
}
