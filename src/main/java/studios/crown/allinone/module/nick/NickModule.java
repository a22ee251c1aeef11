/*
 * Wires the nickname feature into the plugin: onLoad builds the NicknameServiceImpl from required
 * services and parsed settings, registers it as the NicknameService and declares the nick command;
 * onEnable registers the join and quit listener and refreshes players already online; onReload
 * swaps in new settings and refreshes everyone again. The command resolves a target (the sender,
 * an online player or an offline profile) and hands off to apply, which calls the service and
 * reports the outcome. Follow-up messages and audit records run on the main executor rather than
 * wherever a future completes.
 */
package studios.crown.allinone.module.nick;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.command.CommandSpec;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.api.nick.NicknameService;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.player.PlayerProfile;
import studios.crown.allinone.api.player.ProfileService;
import studios.crown.allinone.api.staff.VanishService;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;
import studios.crown.allinone.module.nick.config.NickSettings;
import studios.crown.allinone.module.nick.service.NicknameServiceImpl;

/**
 * Nicknames: the service that backs them and the {@code /nick <nickname> [player]} command. Online
 * players are refreshed when the module is enabled or reloaded.
 */
public final class NickModule implements studios.crown.allinone.api.module.Module {

    /**
     * These fields are set in onLoad and read without null checks by onEnable, onReload and the
     * command, which onLoad itself declares.
     */
    private ProfileService profiles;
    private NicknameServiceImpl service;
    private MessageService messages;
    private PlayerLookup lookup;
    private AuditService audit;
    private TaskService tasks;

    @Override
    public ModuleDescriptor descriptor() {
        return new ModuleDescriptor("nick", "Nicknames", Set.of("profile", "audit"), Set.of("staff"), true);
    }

    @Override
    public void onLoad(ModuleContext context) {
        this.profiles = context.services().require(ProfileService.class);
        this.messages = context.messages();
        this.audit = context.services().require(AuditService.class);
        this.tasks = context.tasks();
        // Settings are parsed once here from the module config; later values arrive only through
        // onReload.
        this.service =
                new NicknameServiceImpl(
                        context.services().require(PlayerDataService.class),
                        profiles,
                        context.messages(),
                        context.tasks(),
                        context.plugin().getServer(),
                        context.logger(),
                        NickSettings.from(context.config(), context.logger()));
        context.services().register(NicknameService.class, service);
        // VanishService is fetched through a supplier, so the registry is asked each time the
        // lookup calls it instead of once at load.
        this.lookup =
                new PlayerLookup(
                        context.plugin().getServer(),
                        () -> context.services().get(VanishService.class));
        context.commands().declare(new CommandSpec("nick", "Set or clear a nickname.", List.of("nickname"), this::build));
    }

    @Override
    public void onEnable(ModuleContext context) {
        // The listener covers players who join later; the loop covers those already connected, who
        // had no join event handled here.
        context.registerListener(new JoinListener(service));
        // Picks up players who were already online when the module was enabled.
        for (Player online : context.plugin().getServer().getOnlinePlayers()) {
            service.refresh(online);
        }
    }

    @Override
    public void onReload(ModuleContext context) {
        // Settings are replaced before the loop, so each online player is refreshed with the new
        // values in place.
        service.settings(NickSettings.from(context.config(), context.logger()));
        for (Player online : context.plugin().getServer().getOnlinePlayers()) {
            service.refresh(online);
        }
        context.logger().info("Nickname settings reloaded.");
    }

    /**
     * Builds /nick <nickname> [player], where word() accepts one unquoted token of letters, digits
     * and _ - . + only. The nickname node runs change with no target; the player node, shown only
     * to holders of the others permission, passes the typed name. "off" is only suggested here;
     * apply treats it as the clear keyword.
     */
    private LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("nick")
                .requires(source -> Senders.has(source, "crownstudios.nick.use"))
                .then(
                        Commands.argument("nickname", StringArgumentType.word())
                                .suggests(Suggestions.literals("off"))
                                .executes(context -> change(context, null))
                                .then(
                                        Commands.argument("player", StringArgumentType.word())
                                                .requires(source -> Senders.has(source, "crownstudios.nick.use.others"))
                                                .suggests(Suggestions.of(source -> lookup.visibleNames(source.getSender())))
                                                .executes(context -> change(context, StringArgumentType.getString(context, "player")))));
    }

    /**
     * Returns 1 once work is started, including while an offline profile lookup is still pending,
     * so 1 does not mean the nickname changed; 0 only when a non-player uses the form without a
     * target.
     */
    private int change(CommandContext<CommandSourceStack> context, String targetName) {
        CommandSender actor = context.getSource().getSender();
        String nickname = StringArgumentType.getString(context, "nickname");

        if (targetName == null) {
            Optional<Player> self = Senders.player(context.getSource());
            if (self.isEmpty()) {
                messages.send(actor, "common.players-only");
                return 0;
            }
            apply(actor, self.get().getUniqueId(), self.get().getName(), nickname);
            return 1;
        }

        // An online match skips the profile lookup; an offline name is resolved asynchronously.
        Optional<Player> online = lookup.online(actor, targetName);
        if (online.isPresent()) {
            apply(actor, online.get().getUniqueId(), online.get().getName(), nickname);
            return 1;
        }
        // The callback runs on the main executor after the lookup completes; an empty profile ends
        // with a not-found message.
        profiles
                .lookupByName(targetName)
                .thenAcceptAsync(
                        profile -> {
                            if (profile.isEmpty()) {
                                messages.send(actor, "common.player-not-found", Placeholders.text("player", targetName));
                                return;
                            }
                            // The stored username, not the typed name, is used from here on in
                            // messages and audit records.
                            apply(actor, profile.get().uuid(), profile.map(PlayerProfile::username).orElseThrow(), nickname);
                        },
                        tasks.mainExecutor());
        return 1;
    }

    private void apply(CommandSender actor, UUID targetId, String targetName, String nickname) {
        // True only for a player targeting their own id, which includes naming themselves through
        // the player argument; a non-player sender is never self.
        boolean self = actor instanceof Player player && player.getUniqueId().equals(targetId);
        // "off" in any letter case clears the nickname, so this command can never set it as a
        // nickname.
        if ("off".equalsIgnoreCase(nickname)) {
            service
                    .clearNickname(targetId)
                    .thenRunAsync(
                            () -> {
                                messages.send(actor, self ? "nick.reset" : "nick.reset-other",
                                        Placeholders.text("player", targetName));
                                // Only changes to other players are audited.
                                if (!self) {
                                    audit.record(actor, "NICKNAME_OTHERS", targetName, "cleared");
                                }
                            },
                            tasks.mainExecutor());
            return;
        }
        service
                .setNickname(actor, targetId, nickname)
                .thenAcceptAsync(
                        result -> {
                            // Each listed result has its own message key; any unlisted value falls
                            // to the storage error message.
                            switch (result) {
                                case SET -> {
                                    messages.send(actor, self ? "nick.set" : "nick.set-other",
                                            Placeholders.text("player", targetName),
                                            Placeholders.text("nickname", nickname));
                                    if (!self) {
                                        audit.record(actor, "NICKNAME_OTHERS", targetName, nickname);
                                    }
                                }
                                case TOO_SHORT -> messages.send(actor, "nick.too-short");
                                case TOO_LONG -> messages.send(actor, "nick.too-long");
                                case INVALID_CHARACTERS -> messages.send(actor, "nick.invalid-characters");
                                case ALREADY_TAKEN -> messages.send(actor, "nick.already-taken");
                                case IMPERSONATION -> messages.send(actor, "nick.impersonation");
                                case BLACKLISTED -> messages.send(actor, "nick.blacklisted");
                                case NO_PERMISSION_FORMAT -> messages.send(actor, "nick.no-permission-format");
                                case CANCELLED -> messages.send(actor, "common.cancelled");
                                default -> messages.send(actor, "common.storage-error");
                            }
                        },
                        tasks.mainExecutor());
    }

    /** Refreshes nicknames on join and forgets them on quit. */
    private record JoinListener(NicknameServiceImpl service) implements Listener {

        /**
         * LOW runs before NORMAL and later priorities, so refresh is called before those handlers
         * see the join.
         */
        @EventHandler(priority = EventPriority.LOW)
        public void onJoin(PlayerJoinEvent event) {
            service.refresh(event.getPlayer());
        }

        /**
         * MONITOR runs last, so every other quit handler runs before forget is called.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onQuit(PlayerQuitEvent event) {
            service.forget(event.getPlayer().getUniqueId());
        }
    }
}
