/*
 * Runs the /rtp command: onLoad reads the cost, builds the random-location search service from
 * config, publishes it as RtpService and declares the command, and onEnable starts a repeating
 * task that warms each configured world's location pool. A command run resolves the target and
 * world, applies the cooldown, busy and affordability checks, then starts an asynchronous search.
 * When a location comes back, the cost is withdrawn if one applies and the player is teleported; a
 * paid teleport that does not succeed is refunded. onReload swaps in new world settings and a new
 * cost without rebuilding the service.
 */
package studios.crown.allinone.module.rtp;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.economy.EconomyService;
import studios.crown.allinone.api.economy.TransactionResult;
import studios.crown.allinone.api.economy.TransactionType;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.api.teleport.RtpService;
import studios.crown.allinone.api.teleport.TeleportCause;
import studios.crown.allinone.api.teleport.TeleportResult;
import studios.crown.allinone.api.teleport.TeleportService;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;
import studios.crown.allinone.module.rtp.config.RtpWorldSettings;
import studios.crown.allinone.module.rtp.service.RtpServiceImpl;
import studios.crown.allinone.util.Locations;

/**
 * {@code /rtp} — send a player to a random, safe spot in a configured world.
 *
 * <p>The search itself is in {@link RtpServiceImpl}; this class wires it in,
 * registers the command, and warms the per-world location pools on a repeating
 * task.</p>
 */
public final class RtpModule implements studios.crown.allinone.api.module.Module {

    /** How often the background warm pass tops the location pools up. */
    private static final Duration WARM_INTERVAL = Duration.ofSeconds(3);

    /**
     * These fields are all null until onLoad assigns them, so onEnable, onReload and the command
     * handlers depend on onLoad having run first.
     */
    private RtpServiceImpl service;
    private TeleportService teleport;
    private MessageService messages;
    private PlayerLookup lookup;
    private TaskService tasks;
    private ModuleContext context;
    /**
     * Starts at zero and is replaced by readCost on load and on every reload, so it is never
     * negative.
     */
    private BigDecimal cost = BigDecimal.ZERO;

    @Override
    public ModuleDescriptor descriptor() {
        return new ModuleDescriptor(
                "rtp",
                "Random Teleport",
                Set.of("teleport"),
                // staff for vanish-aware targeting, economy for the cost
                Set.of("staff", "economy"),
                true);
    }

    @Override
    public void onLoad(ModuleContext context) {
        this.context = context;
        this.messages = context.messages();
        this.tasks = context.tasks();
        // The cost is read before any service is resolved, so a bad cost value only logs a warning
        // and cannot stop the module from loading.
        this.cost = readCost(context);

        // Resolve the teleport service this module depends on.
        teleport = context.services().require(TeleportService.class);

        // The search limit is read under the same key, default and bounds here and in onReload, so
        // both paths size the service the same way.
        service = new RtpServiceImpl(
                context.tasks(),
                context.logger(),
                RtpWorldSettings.loadAll(context.config(), context.logger()),
                context.config().getInt("max-concurrent-searches", 4, 1, 64));
        context.services().register(RtpService.class, service);

        // The vanish service is looked up through a supplier on each use rather than captured now,
        // because it is an optional dependency.
        lookup = new PlayerLookup(
                context.plugin().getServer(),
                () -> context.services().get(VanishService.class));

        context.commands().declare(new CommandSpec(
                "rtp",
                "Teleport somewhere random.",
                List.of("randomtp", "wild"),
                this::build));
    }

    @Override
    public void onEnable(ModuleContext context) {
        // Warm the pools every few seconds.
        context.tasks().repeatSync(WARM_INTERVAL, WARM_INTERVAL, () -> {
            // Both timing arguments are WARM_INTERVAL, so the first warm pass comes about three
            // seconds after enable and repeats at that interval for every configured world.
            for (World world : service.configuredWorlds()) service.warm(world);
        });
        context.logger().info("Random teleport configured for {} world(s).",
                service.configuredWorlds().size());
    }

    /** The charge for a random teleport, never negative; bad input costs nothing. */
    private BigDecimal readCost(ModuleContext context) {
        // Trimming lets a value like " 2.50 " parse as 2.50; "abc" falls to the catch and "-1" to
        // the sign check, and both make the teleport free.
        String raw = context.config().getString("cost", "0").trim();
        try {
            BigDecimal value = new BigDecimal(raw);
            if (value.signum() < 0) {
                context.logger().warn("cost: {} is negative; random teleport is free.", raw);
                return BigDecimal.ZERO;
            }
            return value;
        } catch (NumberFormatException e) {
            context.logger().warn("cost: '{}' is not a number; random teleport is free.", raw);
            return BigDecimal.ZERO;
        }
    }

    /**
     * The economy to charge against, or empty if RTP is free right now.
     *
     * <p>Free when the cost is zero, when the player holds the bypass, or when
     * no economy service is available.</p>
     */
    private Optional<EconomyService> charging(Player player) {
        // Since readCost never returns a negative value, the signum test is in effect a zero-cost
        // check; cost 0 or the bypass permission skips the economy lookup entirely.
        if (cost.signum() <= 0 || player.hasPermission("crownstudios.rtp.bypass.cost")) {
            return Optional.empty();
        }
        // An empty result here, because no economy service is registered, is treated by run as a
        // free teleport rather than as an error.
        return context.services().get(EconomyService.class);
    }

    @Override
    public void onReload(ModuleContext context) {
        this.cost = readCost(context);
        // Only the settings and the concurrency limit are replaced; the service object stays the
        // same, so its registration as RtpService and the warm task keep pointing at it.
        service.settings(
                RtpWorldSettings.loadAll(context.config(), context.logger()),
                context.config().getInt("max-concurrent-searches", 4, 1, 64));
        context.logger().info("Random teleport settings reloaded; pools cleared.");
    }

    private LiteralArgumentBuilder<CommandSourceStack> build() {
        // Three forms are built, /rtp, /rtp <world> and /rtp <world> <player>, and each level has
        // its own permission, so naming another player also requires naming a world.
        return Commands.literal("rtp")
                .requires(source -> Senders.has(source, "crownstudios.rtp.use"))
                .executes(ctx -> run(ctx, null, null))
                .then(Commands.argument("world", StringArgumentType.word())
                        .requires(source -> Senders.has(source, "crownstudios.rtp.world"))
                        .suggests(Suggestions.of(() -> service.configuredWorlds().stream()
                                .map(WorldInfo::getName).toList()))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "world"), null))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(source -> Senders.has(source, "crownstudios.rtp.use.others"))
                                .suggests(Suggestions.of(source -> lookup.visibleNames(source.getSender())))
                                .executes(ctx -> run(ctx,
                                        StringArgumentType.getString(ctx, "world"),
                                        StringArgumentType.getString(ctx, "player")))));
    }

    /**
     * Kicks off a random teleport.
     *
     * @param worldName the requested world, or {@code null} for the player's own
     * @param targetName who to teleport, or {@code null} for the sender
     * @return 1 if a search was started
     */
    private int run(CommandContext<CommandSourceStack> ctx, String worldName, String targetName) {
        CommandSender sender = ctx.getSource().getSender();

        Player target;
        if (targetName == null) {
            Optional<Player> self = Senders.player(ctx.getSource());
            if (self.isEmpty()) {
                messages.send(sender, "common.players-only");
                return 0;
            }
            target = self.get();
        } else {
            Optional<Player> found = lookup.online(sender, targetName);
            if (found.isEmpty()) {
                messages.send(sender, "common.player-not-found", Placeholders.text("player", targetName));
                return 0;
            }
            target = found.get();
        }

        // Bukkit.getWorld returns null for an unknown name, which lands in the same disabled-world
        // message and echoes the typed name back.
        World world = worldName == null ? target.getWorld() : Bukkit.getWorld(worldName);
        if (world == null || !service.isSupported(world)) {
            messages.send(sender, "rtp.world-disabled",
                    Placeholders.text("world", worldName == null ? target.getWorld().getName() : worldName));
            return 0;
        }

        // When the console or another player names a target this is true, which skips the cooldown
        // and cost and switches to teleportNow.
        boolean forOther = !target.equals(sender);

        // Only the player's own teleport is checked against the cooldown.
        if (!forOther) {
            // The cooldown only applies when players teleport themselves; the bypass permission
            // still lets them through while one is active.
            Optional<Duration> cooldown =
                    teleport.cooldownRemaining(target, TeleportCause.RANDOM);
            if (cooldown.isPresent() && !target.hasPermission("crownstudios.rtp.bypass.cooldown")) {
                messages.send(target, "teleport.cooldown",
                        Placeholders.duration("time", cooldown.get()));
                return 0;
            }
        }

        // A world with no pooled location AND a saturated search scheduler would
        // leave the player waiting. Say so instead.
        if (service.isBusy() && service.pooledCount(world) == 0) {
            // A busy scheduler only refuses the command when this world's pool is empty; with one
            // pooled location the request proceeds, because it can be answered without a new
            // search.
            messages.send(sender, "rtp.busy");
            return 0;
        }

        // A cost is only ever taken for a player's own teleport.
        Optional<EconomyService> economy =
                forOther ? Optional.empty() : charging(target);
        if (economy.isPresent()) {
            var bank = economy.get();
            // This is only a pre-check on the cached balance; a player with no cached balance
            // counts as unable to pay, and the real withdrawal later can still fail.
            boolean affordable = bank.cachedBalance(target.getUniqueId(), bank.defaultCurrency())
                    .map(balance -> balance.compareTo(cost) >= 0)
                    .orElse(false);
            if (!affordable) {
                messages.send(target, "rtp.cost-insufficient",
                        Placeholders.component("cost", bank.format(bank.defaultCurrency(), cost)));
                return 0;
            }
        }

        messages.send(target, "rtp.searching");

        // The continuation runs on the main executor, so the online check, the messages and the
        // teleport call all happen there.
        service.findSafeLocation(world).thenAcceptAsync(result -> {
            // A player who left during the search gets no message and is not charged, because the
            // withdrawal comes after this check.
            if (!target.isOnline()) return;
            if (result.isEmpty()) {
                messages.send(target, "rtp.failed-after-attempts");
                return;
            }
            if (economy.isPresent()) {
                var bank = economy.get();
                // Charge only once a location has been found.
                bank.withdraw(target.getUniqueId(), bank.defaultCurrency(), cost,
                                TransactionType.OTHER, "rtp")
                        .thenAcceptAsync(charged -> {
                            // A failed withdrawal, for example because the balance dropped after
                            // the pre-check, ends the attempt with no teleport and nothing to
                            // refund.
                            if (charged.status() != TransactionResult.Status.SUCCESS) {
                                messages.send(target, "rtp.cost-insufficient",
                                        Placeholders.component("cost", bank.format(bank.defaultCurrency(), cost)));
                                return;
                            }
                            messages.send(target, "rtp.charged",
                                    Placeholders.component("cost", bank.format(bank.defaultCurrency(), cost)));
                            // A paid teleport that did not happen, such as a cancelled warmup, gives
                            // the cost back.
                            go(sender, target, world, result.get(), forOther).thenAccept(moved -> {
                                // The refund is tied to the teleport's own result, so a move that
                                // reports failure after the charge gives the money back.
                                if (!moved.isSuccess()) {
                                    refund(target, bank);
                                }
                            });
                        }, tasks.mainExecutor());
            } else {
                // On the free path the returned future is not used, since there is nothing to undo
                // if the teleport fails.
                go(sender, target, world, result.get(), forOther);
            }
        }, tasks.mainExecutor());
        // A return of 1 only means a search started; the eventual outcome reaches the player
        // through messages, not through this return value.
        return 1;
    }

    /** Deposits the cost back and tells {@code target} once it is there. */
    private void refund(Player target, EconomyService bank) {
        // The refund message is sent only on a successful deposit; if the deposit fails, nothing
        // is sent to the player.
        bank.deposit(target.getUniqueId(), bank.defaultCurrency(), cost, TransactionType.OTHER, "rtp-refund")
                .thenAcceptAsync(refund -> {
                    if (refund.status() == TransactionResult.Status.SUCCESS) {
                        messages.send(target, "rtp.refunded",
                                Placeholders.component("cost", bank.format(bank.defaultCurrency(), cost)));
                    }
                }, tasks.mainExecutor());
    }

    /**
     * Moves {@code target} and announces the destination's coordinates; the future holds the
     * teleport's outcome.
     */
    private CompletableFuture<TeleportResult> go(CommandSender sender, Player target, World world,
                    Location destination, boolean forOther) {
        // A teleport for another player uses teleportNow, while players teleporting themselves go
        // through teleport with the same RANDOM cause.
        CompletableFuture<TeleportResult> moved = forOther
                ? teleport.teleportNow(target, destination, TeleportCause.RANDOM)
                : teleport.teleport(target, destination, TeleportCause.RANDOM);
        // The sender hears about the result only for a teleport done for someone else, and only
        // when it succeeds; a failure is not announced here.
        moved.thenAcceptAsync(result -> {
            if (result.isSuccess()) {
                messages.send(target, "rtp.success",
                        Placeholders.text("coordinates", Locations.formatBlock(destination)),
                        Placeholders.text("world", world.getName()));
                if (forOther) messages.send(sender, "rtp.success-other",
                        Placeholders.text("player", target.getName()));
            }
        }, tasks.mainExecutor());
        // The original future is returned rather than the announcement stage, so callers such as
        // the refund path see the TeleportResult itself.
        return moved;
    }
}
