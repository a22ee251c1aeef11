/*
 * Wires the AFK feature into the plugin. onLoad builds the service from config and publishes it as
 * AfkService and as an "afk" placeholder. It also builds a player lookup that can consult vanish
 * and declares the /afk command. onEnable then registers the activity listener, schedules the
 * periodic sweep and stamps everyone online as active, while onReload pushes re-read settings into
 * the same service instance. The command handlers rely on the service, lookup and messages fields
 * assigned in onLoad, so onLoad must run before onEnable or any command use.
 */
package studios.crown.allinone.module.afk;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.afk.AfkService;
import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.config.ModuleConfig;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.placeholder.PlaceholderService;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;
import studios.crown.allinone.module.afk.listener.AfkActivityListener;
import studios.crown.allinone.module.afk.service.AfkServiceImpl;

public final class AfkModule implements studios.crown.allinone.api.module.Module {

    /**
     * Used as both the initial delay and the period, so idle and kick thresholds are noticed up to
     * about five seconds after they pass.
     */
    private static final Duration SWEEP_INTERVAL = Duration.ofSeconds(5);
    /**
     * Fallback for auto-AFK; the kick delay instead falls back to zero, which sweep treats as
     * turned off.
     */
    private static final Duration DEFAULT_AUTO_AFK = Duration.ofMinutes(5);

    private AfkServiceImpl service;
    private PlayerLookup lookup;
    private MessageService messages;

    @Override
    public ModuleDescriptor descriptor() {
        return new ModuleDescriptor("afk", "AFK", Set.of("profile"), Set.of("staff"), true);
    }

    @Override
    public void onLoad(ModuleContext context) {
        ModuleConfig cfg = context.config();
        this.messages = context.messages();
        // The clock is wall-clock milliseconds, and max-reason-length defaults to 48 with bounds 1
        // and 256 passed to getInt.
        this.service = new AfkServiceImpl(context.plugin().getServer(), context.messages(),
                context.services().require(PlayerDataService.class), System::currentTimeMillis,
                cfg.getSeconds("auto-afk-after-seconds", DEFAULT_AUTO_AFK),
                cfg.getSeconds("kick-after-seconds", Duration.ZERO),
                cfg.getBoolean("broadcast-status", true),
                cfg.getInt("max-reason-length", 48, 1, 256));
        context.services().register(AfkService.class, service);
        // Always yields "true" or "false", never an empty value.
        context.services().require(PlaceholderService.class)
                .register("afk", player -> Optional.of(Boolean.toString(service.isAfk(player.getUniqueId()))));
        // VanishService is fetched through a supplier with get on each use rather than required
        // once at load.
        this.lookup = new PlayerLookup(context.plugin().getServer(),
                () -> context.services().get(VanishService.class));

        context.commands().declare(CommandSpec.of("afk", "Mark yourself away from keyboard.", this::buildCommand));
    }

    @Override
    public void onEnable(ModuleContext context) {
        context.registerListener(new AfkActivityListener(service, context.tasks()));
        // The sweep is scheduled synchronously, so it reads online players and kicks them on the
        // server's main thread.
        context.tasks().repeatSync(SWEEP_INTERVAL, SWEEP_INTERVAL, service::sweep);
        // Anyone already online at enable counts as active until idle accrues.
        for (Player online : context.plugin().getServer().getOnlinePlayers()) {
            // Without this stamp, sweep would seed these players' activity on its first pass
            // instead, about five seconds later.
            service.markActive(online.getUniqueId());
        }
    }

    @Override
    public void onReload(ModuleContext context) {
        ModuleConfig cfg = context.config();
        service.settings(
                cfg.getSeconds("auto-afk-after-seconds", DEFAULT_AUTO_AFK),
                cfg.getSeconds("kick-after-seconds", Duration.ZERO),
                cfg.getBoolean("broadcast-status", true),
                cfg.getInt("max-reason-length", 48, 1, 256));
        // Only thresholds and flags change; current AFK states and activity timestamps are kept.
        context.logger().info("AFK settings reloaded.");
    }

    /*
     * Brigadier tree. /afk toggles your own status; /afk <text> toggles a named player for
     * holders of the others permission, otherwise the text is your own reason. Player names
     * are only suggested to holders of the others permission.
     */
    private LiteralArgumentBuilder<CommandSourceStack> buildCommand() {
        // Without crownstudios.afk.use the whole tree, including the argument form, is
        // unavailable.
        return Commands.literal("afk")
                .requires(source -> Senders.has(source, "crownstudios.afk.use"))
                .executes(ctx -> toggleSelf(ctx, null))
                .then(Commands.argument("reason", StringArgumentType.greedyString())
                        .suggests(Suggestions.of(source -> Senders.has(source, "crownstudios.afk.use.others")
                                ? lookup.visibleNames(source.getSender()) : List.of()))
                        .executes(this::toggleWithArguments));
    }

    /**
     * With the others permission, "/afk Steve brb" while Steve is online toggles Steve with reason
     * "brb". "/afk lunch break" with no player named lunch falls through and toggles yourself with
     * reason "lunch break". Naming yourself also falls through, so the name becomes your reason.
     */
    private int toggleWithArguments(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        String raw = StringArgumentType.getString(ctx, "reason").trim();
        String[] parts = raw.split(" ", 2);
        // /afk <player> [reason]; otherwise /afk <reason> toggles your own.
        if (sender.hasPermission("crownstudios.afk.use.others")) {
            Optional<Player> named = lookup.online(sender, parts[0]);
            // Console and other non-player senders are never self, so they can toggle any named
            // player.
            boolean self = Senders.player(ctx.getSource()).map(p -> p.equals(named.orElse(null))).orElse(false);
            if (named.isPresent() && !self) {
                String reason = parts.length > 1 ? parts[1] : null;
                // The target's new state is the inverse of its current one; a false result from
                // setAfk means the event was cancelled or the state had already changed.
                boolean now = !service.isAfk(named.get().getUniqueId());
                if (!service.setAfk(named.get(), now, reason)) {
                    messages.send(sender, "afk.cancelled");
                    return 0;
                }
                messages.send(sender, now ? "afk.set-other" : "afk.cleared-other",
                        Placeholders.text("player", named.get().getName()));
                return 1;
            }
        }
        // Not naming someone else: treat the whole string as your own reason.
        return toggleSelf(ctx, raw);
    }

    /**
     * Reason is null for bare /afk and has no effect when clearing, since change announces a
     * return without one. No success message is sent here, because the service's own announcement
     * covers it.
     */
    private int toggleSelf(CommandContext<CommandSourceStack> ctx, String reason) {
        Optional<Player> player = Senders.player(ctx.getSource());
        if (player.isEmpty()) {
            messages.send(ctx.getSource().getSender(), "common.players-only");
            return 0;
        }
        boolean now = !service.isAfk(player.get().getUniqueId());
        if (!service.setAfk(player.get(), now, reason)) {
            // The cancellation notice goes to the player, who is the sender here.
            messages.send(player.get(), "afk.cancelled");
            return 0;
        }
        return 1;
    }
}
