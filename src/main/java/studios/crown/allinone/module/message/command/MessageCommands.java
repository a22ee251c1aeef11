/*
 * Defines the Brigadier command trees for messaging, replying, ignoring and toggling message
 * acceptance, each gated by a permission check through Senders. Executors find targets through
 * PlayerLookup, which takes the sender's visibility into account, then hand off to the message or
 * ignore service and turn each result into a MessageService key. Work that waits on profile
 * lookups or ignore-list writes resumes on the tasks' main executor, so replies reach the player
 * from the main thread. Executors return 1 when the command succeeded or its async work was
 * started, and 0 when it failed at once.
 */
package studios.crown.allinone.module.message.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.message.PrivateMessageService;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.player.PlayerProfile;
import studios.crown.allinone.api.player.ProfileService;
import studios.crown.allinone.api.task.TaskService;
import studios.crown.allinone.core.command.PlayerLookup;
import studios.crown.allinone.core.command.Senders;
import studios.crown.allinone.core.command.Suggestions;
import studios.crown.allinone.module.message.service.IgnoreServiceImpl;
import studios.crown.allinone.module.message.service.PrivateMessageServiceImpl;
import studios.crown.allinone.util.Text;

/**
 * Brigadier trees for the message module. Every sender-facing string is routed
 * through MessageService, so a module's wording is never edited in code.
 */
public final class MessageCommands {

    private final PrivateMessageServiceImpl messaging;
    private final IgnoreServiceImpl ignores;
    private final PlayerDataService playerData;
    private final ProfileService profiles;
    private final MessageService messages;
    private final PlayerLookup lookup;
    private final TaskService tasks;

    public MessageCommands(PrivateMessageServiceImpl messaging, IgnoreServiceImpl ignores,
                           PlayerDataService playerData, ProfileService profiles,
                           MessageService messages, PlayerLookup lookup, TaskService tasks) {
        this.messaging = messaging;
        this.ignores = ignores;
        this.playerData = playerData;
        this.profiles = profiles;
        this.messages = messages;
        this.lookup = lookup;
        this.tasks = tasks;
    }

    /**
     * Tree shape is msg <player> <message>; greedyString takes the rest of the input, spaces
     * included, and suggestions list only names this sender can see.
     */
    public LiteralArgumentBuilder<CommandSourceStack> msg() {
        return Commands.literal("msg")
                .requires(source -> Senders.has(source, "crownstudios.msg.send"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggestions.of(s -> lookup.visibleNames(s.getSender())))
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(this::sendMessage)));
    }

    /**
     * Has no player argument; the recipient comes from the reply target that messaging keeps for
     * the sender.
     */
    public LiteralArgumentBuilder<CommandSourceStack> reply() {
        return Commands.literal("reply")
                .requires(source -> Senders.has(source, "crownstudios.msg.reply"))
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(this::sendReply));
    }

    /**
     * A bare ignore and ignore list both run listIgnored; any other single word is treated as a
     * player name to toggle.
     */
    public LiteralArgumentBuilder<CommandSourceStack> ignore() {
        return Commands.literal("ignore")
                .requires(source -> Senders.has(source, "crownstudios.ignore.use"))
                .executes(this::listIgnored)
                .then(Commands.literal("list").executes(this::listIgnored))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(Suggestions.of(s -> lookup.visibleNames(s.getSender())))
                        .executes(this::toggleIgnore));
    }

    /**
     * Gated by the send permission rather than a separate toggle permission.
     */
    public LiteralArgumentBuilder<CommandSourceStack> msgToggle() {
        return Commands.literal("msgtoggle")
                .requires(source -> Senders.has(source, "crownstudios.msg.send"))
                .executes(this::toggleAccepting);
    }

    //msg

    private int sendMessage(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        String name = StringArgumentType.getString(context, "player");
        String body = StringArgumentType.getString(context, "message");

        // Lookup is scoped to the sender, so a player hidden from this sender resolves as empty,
        // just as an offline one does.
        Optional<Player> recipient = lookup.online(sender, name);
        if (recipient.isEmpty()) {
            //online-only scope: one answer hides both absence and vanish
            messages.send(sender, "common.player-not-found", Placeholders.text("player", name));
            return 0;
        }
        return deliver(sender, recipient.get(), body);
    }

    private int sendReply(CommandContext<CommandSourceStack> context) {
        CommandSender sender = context.getSource().getSender();
        String body = StringArgumentType.getString(context, "message");
        // Console has no UUID, so it uses the CONSOLE_ID sentinel and can still have a reply
        // target of its own.
        UUID senderId = sender instanceof Player player ? player.getUniqueId() : PrivateMessageServiceImpl.CONSOLE_ID;

        Optional<UUID> targetId = messaging.replyTarget(senderId);
        if (targetId.isEmpty()) {
            messages.send(sender, "msg.no-reply-target");
            return 0;
        }
        // A reply to the console skips messaging.send: both sides are formatted directly from
        // msg.received and msg.sent, and none of the send result cases apply.
        if (targetId.get().equals(PrivateMessageServiceImpl.CONSOLE_ID)) {
            CommandSender console = Bukkit.getConsoleSender();
            console.sendMessage(messages.component("msg.received",
                    Placeholders.text("sender", sender.getName()),
                    Placeholders.text("recipient", console.getName()),
                    Placeholders.text("message", body)));
            sender.sendMessage(messages.component("msg.sent",
                    Placeholders.text("sender", sender.getName()),
                    Placeholders.text("recipient", console.getName()),
                    Placeholders.text("message", body)));
            return 1;
        }

        // The stored target may have logged off or become hidden since the last message, and both
        // cases give the same no-reply-target answer as having no target at all.
        Player recipient = Bukkit.getPlayer(targetId.get());
        if (recipient == null || !lookup.isVisible(sender, recipient)) {
            messages.send(sender, "msg.no-reply-target");
            return 0;
        }
        return deliver(sender, recipient, body);
    }

    private int deliver(CommandSender sender, Player recipient, String body) {
        // Returns 1 only for SENT; every other result sends a message to the sender and falls
        // through to 0, and the default branch covers any result not listed.
        PrivateMessageService.SendResult result = messaging.send(sender, recipient, body);
        switch (result) {
            case SENT -> { return 1; }
            case SELF -> messages.send(sender, "msg.cannot-message-self");
            //both map to the same wording: the sender must not learn about the other side
            case IGNORED, RECIPIENT_DISABLED ->
                    messages.send(sender, "common.player-not-found",
                            Placeholders.text("player", recipient.getName()));
            case RATE_LIMITED -> messages.send(sender, "msg.too-fast");
            case INVALID_MESSAGE -> messages.send(sender, "msg.invalid-message");
            case CANCELLED -> messages.send(sender, "msg.blocked");
            default -> messages.send(sender, "common.storage-error");
        }
        return 0;
    }

    //ignore

    private int listIgnored(CommandContext<CommandSourceStack> context) {
        Optional<Player> player = requirePlayer(context);
        if (player.isEmpty()) {
            return 0;
        }
        // Copied into an ArrayList so this call works from a fixed list of UUIDs while the names
        // are fetched.
        List<UUID> ignored = new ArrayList<>(ignores.ignoredBy(player.get().getUniqueId()));
        if (ignored.isEmpty()) {
            messages.send(player.get(), "ignore.list-empty");
            return 1;
        }

        //resolve names asynchronously, then reply on the main thread
        List<CompletableFuture<Optional<PlayerProfile>>> lookups = ignored.stream()
                .map(profiles::lookup)
                .toList();
        // allOf waits for every profile lookup, so getNow never hits its fallback because of an
        // unfinished future. Unresolved profiles are dropped, so count reflects names found: with
        // three ignored UUIDs and one unknown profile, count is 2. If any lookup fails, allOf
        // fails and the player gets storage-error instead.
        CompletableFuture.allOf(lookups.toArray(CompletableFuture[]::new))
                .thenRunAsync(() -> {
                    List<String> names = new ArrayList<>();
                    for (CompletableFuture<Optional<PlayerProfile>> lookupResult : lookups) {
                        lookupResult.getNow(Optional.empty())
                                .map(PlayerProfile::username)
                                .ifPresent(names::add);
                    }
                    // Sorting ignores case, so alex, Bob and carl come out in that order instead
                    // of Bob first.
                    names.sort(String.CASE_INSENSITIVE_ORDER);
                    messages.send(player.get(), "ignore.list",
                            Placeholders.number("count", names.size()),
                            Placeholders.text("players", Text.joinOrDash(names)));
                }, tasks.mainExecutor())
                .exceptionally(error -> {
                    messages.send(player.get(), "common.storage-error");
                    return null;
                });
        // Returns 1 as soon as the lookups start; the list itself arrives later.
        return 1;
    }

    private int toggleIgnore(CommandContext<CommandSourceStack> context) {
        Optional<Player> player = requirePlayer(context);
        if (player.isEmpty()) {
            return 0;
        }
        Player actor = player.get();
        String name = StringArgumentType.getString(context, "player");

        // An online, visible match is used directly and no profile lookup is needed.
        Optional<Player> online = lookup.online(actor, name);
        if (online.isPresent()) {
            applyIgnore(actor, online.get().getUniqueId(), online.get().getName());
            return 1;
        }
        //ignore works for offline players too, resolved by name
        profiles.lookupByName(name).thenAcceptAsync(profile -> {
            // The name does not match any known profile, online or offline.
            if (profile.isEmpty()) {
                messages.send(actor, "common.player-not-found", Placeholders.text("player", name));
                return;
            }
            applyIgnore(actor, profile.get().uuid(), profile.get().username());
        }, tasks.mainExecutor()).exceptionally(error -> {
            messages.send(actor, "common.storage-error");
            return null;
        });
        return 1;
    }

    private void applyIgnore(Player actor, UUID targetId, String targetName) {
        // Works as a toggle: isIgnoring reads the current state synchronously, and then an async
        // unignore or ignore is chosen from it. A false removal result is reported as
        // storage-error.
        if (ignores.isIgnoring(actor.getUniqueId(), targetId)) {
            ignores.unignore(actor.getUniqueId(), targetId).thenAcceptAsync(removed ->
                    messages.send(actor, removed ? "ignore.removed" : "common.storage-error",
                            Placeholders.text("player", targetName)), tasks.mainExecutor());
            return;
        }
        ignores.ignore(actor.getUniqueId(), targetId).thenAcceptAsync(result -> {
            // Turns each ignore result into a message key; the default covers any other result,
            // such as a storage failure.
            String key = switch (result) {
                case ADDED -> "ignore.added";
                case ALREADY_IGNORED -> "ignore.already";
                case SELF -> "ignore.self";
                case LIMIT_REACHED -> "ignore.limit-reached";
                case EXEMPT -> "ignore.exempt";
                default -> "common.storage-error";
            };
            messages.send(actor, key, Placeholders.text("player", targetName));
        }, tasks.mainExecutor());
    }

    //msgtoggle

    private int toggleAccepting(CommandContext<CommandSourceStack> context) {
        Optional<Player> player = requirePlayer(context);
        if (player.isEmpty()) {
            return 0;
        }
        UUID id = player.get().getUniqueId();
        // The flag defaults to true. A player with no stored flag reads true, so the first use
        // sets accepting to false and sends msg.toggle-off.
        boolean accepting = !playerData.flag(id, "msg-accepting", true);
        playerData.setFlag(id, "msg-accepting", accepting);
        messages.send(player.get(), accepting ? "msg.toggle-on" : "msg.toggle-off");
        return 1;
    }

    /**
     * Shared by the ignore and toggle executors: a sender that is not a player is told
     * players-only and gets an empty result, which the callers turn into a return of 0.
     */
    private Optional<Player> requirePlayer(CommandContext<CommandSourceStack> context) {
        Optional<Player> player = Senders.player(context.getSource());
        if (player.isEmpty()) {
            messages.send(context.getSource().getSender(), "common.players-only");
        }
        return player;
    }
}
