/*
 * Builds the Brigadier trees for /near, /whois and /top and runs them, reporting every outcome
 * through message keys. Each builder attaches a permission check, its arguments and a private
 * executor. A player sender is refused while onCooldown finds time left for that command key, and
 * /near and /whois start that cooldown only once they have rendered, so console senders are never
 * throttled. /whois reads the optional AFK, nickname and player state services through suppliers
 * each time it renders, and asynchronous results are handed to the main executor before messages
 * are sent or players are read.
 */
package studios.crown.allinone.module.info.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.Duration;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

import studios.crown.allinone.api.afk.AfkService;
import studios.crown.allinone.api.config.ModuleConfig;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.nick.NicknameService;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.player.PlayerProfile;
import studios.crown.allinone.api.player.ProfileService;
import studios.crown.allinone.api.playerstate.PlayerStateService;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.api.teleport.TeleportCause;
import studios.crown.allinone.api.teleport.TeleportService;
import studios.crown.allinone.core.cache.Cooldowns;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;
import studios.crown.allinone.util.Locations;

/**
 * Player Info commands — {@code /near}, {@code /whois}, and {@code /top}.
 *
 * <p>{@code /whois} answers online targets from the profile cache and otherwise looks
 * the profile up asynchronously.
 */
public final class InfoCommands {

    /** Formats profile timestamps in the server's time zone. */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withLocale(Locale.ROOT)
            .withZone(ZoneId.systemDefault());

    private final TeleportService teleport;
    private final ProfileService profiles;
    private final PlayerDataService playerData;
    private final MessageService messages;
    private final PlayerLookup lookup;
    private final TaskService tasks;
    private final Cooldowns cooldowns;
    private final ModuleConfig config;
    /**
     * These three suppliers are called again on every render rather than read once, so an empty
     * Optional simply skips that section of the /whois output.
     */
    private final Supplier<Optional<AfkService>> afk;
    private final Supplier<Optional<NicknameService>> nicknames;
    private final Supplier<Optional<PlayerStateService>> states;

    /**
     * Stores the collaborators as given; nothing is read from the suppliers or the config here.
     */
    public InfoCommands(TeleportService teleport, ProfileService profiles, PlayerDataService playerData,
            MessageService messages, PlayerLookup lookup, TaskService tasks, Cooldowns cooldowns,
            ModuleConfig config, Supplier<Optional<AfkService>> afk,
            Supplier<Optional<NicknameService>> nicknames, Supplier<Optional<PlayerStateService>> states) {
        this.teleport = teleport;
        this.profiles = profiles;
        this.playerData = playerData;
        this.messages = messages;
        this.lookup = lookup;
        this.tasks = tasks;
        this.cooldowns = cooldowns;
        this.config = config;
        this.afk = afk;
        this.nicknames = nicknames;
        this.states = states;
    }

    // -------------------------------------------------------------------------
    // /near
    // -------------------------------------------------------------------------

    public LiteralArgumentBuilder<CommandSourceStack> near() {
        // The bare command passes -1 to mean "use the default radius", which the radius argument
        // can never produce because integer(1) rejects values below 1. The player argument needs
        // an extra permission and suggests only names the lookup reports as visible to the sender.
        return Commands.literal("near")
                .requires(source -> Senders.has(source, "crownstudios.near.use"))
                .executes(context -> near(context, -1, null))
                .then(Commands.argument("radius", IntegerArgumentType.integer(1))
                        .executes(context -> near(context,
                                IntegerArgumentType.getInteger(context, "radius"), null))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(source -> Senders.has(source, "crownstudios.near.use.others"))
                                .suggests(Suggestions.of(source -> lookup.visibleNames(source.getSender())))
                                .executes(context -> near(context,
                                        IntegerArgumentType.getInteger(context, "radius"),
                                        StringArgumentType.getString(context, "player")))));
    }

    /**
     * Works in a fixed order: resolve the centre, check the cooldown, settle the radius, scan the
     * world, report, then start the cooldown.
     */
    private int near(
            CommandContext<CommandSourceStack> context, int requested, String targetName) {
        CommandSender sender = context.getSource().getSender();

        // Centred on the sender ("around me") or a named player. From the
        // console there is only the named case.
        final Player centre;
        // A null name means the sender is the centre, so a console sender without a name is
        // refused as players-only.
        if (targetName == null) {
            Optional<Player> self = Senders.player(context.getSource());
            if (self.isEmpty()) {
                messages.send(sender, "common.players-only");
                return 0;
            }
            centre = self.get();
        } else {
            // The name is resolved through the lookup with the sender passed in, so whether the
            // target can be found depends on the sender.
            Optional<Player> found = lookup.online(sender, targetName);
            if (found.isEmpty()) {
                messages.send(sender, "common.player-not-found", Placeholders.text("player", targetName));
                return 0;
            }
            centre = found.get();
        }

        // The cooldown is checked only after the centre resolves, so a bad name or console misuse
        // never reports a cooldown.
        if (sender instanceof Player player && onCooldown(player, "near")) {
            return 0;
        }

        // Both values come from config with 100 and 500 as fallbacks and 1 and 10 000 passed as
        // the other arguments.
        int defaultRadius = config.getInt("near.default-radius", 100, 1, 10_000);
        int maxRadius = config.getInt("near.max-radius", 500, 1, 10_000);
        // Example: a request of 800 with a maximum of 500 becomes 500 unless the sender has the
        // bypass permission, and the messages show the radius actually used.
        int radius = requested < 0 ? defaultRadius : requested;
        if (radius > maxRadius && !sender.hasPermission("crownstudios.near.bypass.max-radius")) {
            radius = maxRadius;
        }

        Location origin = centre.getLocation();
        // Compare squared distances and only take the root for the matches that are
        // displayed.
        BoundingBox box = BoundingBox.of(origin, radius, radius, radius);
        // Widening to double before multiplying keeps a bypassed radius from overflowing int; a
        // radius of 100 gives 10000.0.
        double radiusSquared = (double) radius * radius;

        List<String> entries = new ArrayList<>();
        // The filter drops non-players and the centre itself, but not the sender, so someone
        // centred on another player can appear in their own results.
        for (Entity entity : centre.getWorld().getNearbyEntities(
                box, candidate -> candidate instanceof Player && !candidate.equals(centre))) {
            Player other = (Player) entity;
            if (!lookup.isVisible(sender, other)) {
                continue; // players hidden from the sender are skipped
            }
            double distanceSquared = Locations.distanceSquared(origin, other.getLocation());
            // The bounding box is a cube; trim it to the sphere of the radius.
            if (distanceSquared > radiusSquared) {
                continue;
            }
            // A squared distance of 2500 is shown as "name (50m)".
            entries.add(other.getName() + " (" + Math.round(Math.sqrt(distanceSquared)) + "m)");
        }

        // An empty result sends a single message; otherwise a header with the count is followed by
        // one comma-joined line.
        if (entries.isEmpty()) {
            messages.send(sender, "near.none", Placeholders.number("radius", radius));
        } else {
            messages.send(sender, "near.header",
                    Placeholders.number("radius", radius), Placeholders.number("count", entries.size()));
            messages.send(sender, "near.entries", Placeholders.text("players", String.join(", ", entries)));
        }

        // The cooldown starts only for player senders and only after a listing was sent, with zero
        // seconds as the fallback.
        if (sender instanceof Player player) {
            cooldowns.start(player.getUniqueId(), "near", config.getSeconds("near.cooldown-seconds", Duration.ZERO));
        }
        return 1;
    }

    // -------------------------------------------------------------------------
    // /whois
    // -------------------------------------------------------------------------

    public LiteralArgumentBuilder<CommandSourceStack> whois() {
        // The player argument is the only executable node, so /whois with no name does not run.
        return Commands.literal("whois")
                .requires(source -> Senders.has(source, "crownstudios.whois.use"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggestions.of(source -> lookup.visibleNames(source.getSender())))
                        .executes(this::whois));
    }

    /**
     * Checks the cooldown before any lookup, so a throttled sender triggers no profile query.
     */
    private int whois(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        String name = StringArgumentType.getString(context, "player");

        if (sender instanceof Player player && onCooldown(player, "whois")) {
            return 0;
        }

        // Online targets resolve synchronously from the profile cache. Everything else
        // is looked up asynchronously and rendered on the main thread.
        Optional<Player> online = lookup.online(sender, name);
        // The synchronous path needs both an online target and a cached profile; an online player
        // without a cached profile goes through the name lookup and is then rendered with no live
        // player, using the offline status and last-seen lines.
        if (online.isPresent()) {
            Optional<PlayerProfile> profile = profiles.cached(online.get().getUniqueId());
            if (profile.isPresent()) {
                showWhois(sender, profile.get(), online.get());
                return 1;
            }
        }

        // The command returns 1 at once and the result is rendered later on the main executor; a
        // not-found answer sends a message but starts no cooldown.
        profiles.lookupByName(name).thenAcceptAsync(profile -> {
            if (profile.isEmpty()) {
                messages.send(sender, "common.player-not-found", Placeholders.text("player", name));
                return;
            }
            showWhois(sender, profile.get(), null);
        }, tasks.mainExecutor());
        return 1;
    }

    /** Renders {@code /whois} from a resolved profile and the player's live state, if online. */
    private void showWhois(CommandSender sender, PlayerProfile profile, Player online) {
        // Read once so the address line is gated by the same answer for the whole render.
        boolean detailed = sender.hasPermission("crownstudios.whois.detailed");

        messages.send(sender, "whois.header", Placeholders.text("player", profile.username()));
        messages.send(sender, "whois.uuid", Placeholders.text("uuid", profile.uuid().toString()));
        // A null live player selects the offline status and the dated last-seen line instead of
        // the "now" variant.
        messages.send(sender, online == null ? "whois.status-offline" : "whois.status-online");
        messages.send(sender, "whois.first-join",
                Placeholders.text("date", DATE_FORMAT.format(profile.firstJoin())));
        messages.send(sender, online == null ? "whois.last-seen" : "whois.last-seen-now",
                Placeholders.text("date", DATE_FORMAT.format(profile.lastSeen())));
        // Total playtime comes from the profile, while AFK time is read from the player data
        // service by UUID.
        messages.send(sender, "whois.playtime",
                Placeholders.duration("time", profile.playtime()),
                Placeholders.duration("afk", playerData.afkTime(profile.uuid())));

        // Optional integrations. Each read is silently skipped when its module is absent.
        nicknames.get().flatMap(service -> service.nickname(profile.uuid()))
                .ifPresent(nick -> messages.send(sender, "whois.nickname", Placeholders.text("nickname", nick)));

        // World, position, game mode, health, AFK and state lines need a live player, so offline
        // renders stop after the nickname.
        if (online != null) {
            messages.send(sender, "whois.world",
                    Placeholders.text("world", online.getWorld().getName()),
                    Placeholders.text("coordinates", Locations.formatBlock(online.getLocation())));
            messages.send(sender, "whois.gamemode",
                    Placeholders.text("gamemode", online.getGameMode().name()));
            messages.send(sender, "whois.health",
                    Placeholders.number("health", online.getHealth(), 1),
                    Placeholders.number("food", online.getFoodLevel()));

            // When no AFK reason is present an empty string is passed as the reason placeholder.
            afk.get().ifPresent(service -> messages.send(sender,
                    service.isAfk(online.getUniqueId()) ? "whois.afk-yes" : "whois.afk-no",
                    Placeholders.text("reason", service.reason(online.getUniqueId()).orElse(""))));

            states.get().ifPresent(service -> messages.send(sender, "whois.states",
                    Placeholders.text("fly", yesNo(service.isEnabled(online, PlayerStateService.State.FLY))),
                    Placeholders.text("god", yesNo(service.isEnabled(online, PlayerStateService.State.GOD)))));

            // The address is only shown with the detailed permission.
            if (detailed && online.getAddress() != null) {
                messages.send(sender, "whois.address",
                        Placeholders.text("address", online.getAddress().getAddress().getHostAddress()));
            }
        }

        // Starting the cooldown here covers both the synchronous and asynchronous paths, but on
        // the asynchronous path it starts only once the lookup has finished, so repeats sent
        // before then are not throttled.
        if (sender instanceof Player player) {
            cooldowns.start(player.getUniqueId(), "whois", config.getSeconds("whois.cooldown-seconds", Duration.ZERO));
        }
    }

    /**
     * Produces the literal words used for the fly and god placeholders.
     */
    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }

    // -------------------------------------------------------------------------
    // /top
    // -------------------------------------------------------------------------

    public LiteralArgumentBuilder<CommandSourceStack> top() {
        // No arguments: /top always acts on the executing player.
        return Commands.literal("top")
                .requires(source -> Senders.has(source, "crownstudios.top.use"))
                .executes(this::top);
    }

    /**
     * Only players can use it; the console gets players-only and a result of 0.
     */
    private int top(CommandContext<CommandSourceStack> context) {
        Optional<Player> found = Senders.player(context.getSource());
        if (found.isEmpty()) {
            messages.send(context.getSource().getSender(), "common.players-only");
            return 0;
        }
        Player player = found.get();
        World world = player.getWorld();

        // Keep the player's column (and facing), and find the highest block that leaves
        // somewhere to stand.
        Location current = player.getLocation();
        int x = current.getBlockX();
        int z = current.getBlockZ();
        // Starts at the world's highest block in the column and walks down while
        // Locations.isStandable rejects the block, stopping at the world's minimum height.
        int y = world.getHighestBlockYAt(x, z);
        while (y > world.getMinHeight() && !Locations.isStandable(world.getBlockAt(x, y, z).getType())) {
            y--;
        }

        // The destination is one block above the surface found, centred on the column, keeping the
        // player's yaw and pitch.
        Location destination = Locations.centred(world, x, y + 1, z, current.getYaw(), current.getPitch());
        // Example: a surface block at y 80 gives a destination of 81, so a player standing at 81,
        // or flying above it, is told they are already at the top.
        if (current.getBlockY() >= destination.getBlockY()) {
            // Already at (or over) the topmost block in this column — there is nothing to do.
            messages.send(player, "top.already-at-top");
            return 0;
        }

        // Goes through the teleport service like any other teleport.
        teleport.teleport(player, destination, TeleportCause.TOP).thenAcceptAsync(result -> {
            // Only success is reported; a failed or refused teleport sends nothing from here.
            if (result.isSuccess()) {
                messages.send(player, "top.teleported");
            }
        }, tasks.mainExecutor());
        return 1;
    }

    // -------------------------------------------------------------------------

    /** Checks and reports a cooldown; returns true if the command must not run. */
    private boolean onCooldown(Player player, String command) {
        // The remaining time is sent to the player when present, and the same Optional decides the
        // return value.
        Optional<Duration> remaining = cooldowns.remaining(player.getUniqueId(), command);
        remaining.ifPresent(left -> messages.send(player, "common.cooldown", Placeholders.duration("time", left)));
        return remaining.isPresent();
    }
}
