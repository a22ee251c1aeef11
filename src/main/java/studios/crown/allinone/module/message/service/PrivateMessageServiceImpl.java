/*
 * Checks and delivers a private message from a player or any other sender to an online player,
 * then records who each side can reply to. send runs its checks in a fixed order and returns the
 * first failing SendResult, so nothing is delivered, no reply entry is written and no cooldown
 * starts unless every check passes. Reply partners sit in a concurrent map that replyTarget reads
 * and expires after replyTimeout, and that forget clears for a leaving player. The four volatile
 * settings can be swapped at runtime through settings and are read again on each call.
 */
package studios.crown.allinone.module.message.service;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studios.crown.allinone.api.event.PrivateMessageEvent;
import studios.crown.allinone.api.message.IgnoreService;
import studios.crown.allinone.api.message.MessageService;
import studios.crown.allinone.api.message.Placeholders;
import studios.crown.allinone.api.message.PrivateMessageService;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.core.cache.Cooldowns;
import studios.crown.allinone.core.event.Events;

/**
 * {@link PrivateMessageService} that runs every check (permission and flag checks, ignore lookups,
 * the rate limit and the cancellable {@code PrivateMessageEvent}) before anything is sent. A
 * successful send records both directions of the reply conversation.
 */
public final class PrivateMessageServiceImpl implements PrivateMessageService {

    public static final String SETTING_ACCEPTING = "msg-accepting";
    /**
     * Id given to every sender that is not a Player, so such senders still get reply entries.
     */
    public static final UUID CONSOLE_ID = new UUID(0L, 0L);

    private static final String RATE_KEY = "msg.send";

    private final MessageService messages;
    private final PlayerDataService playerData;
    private final IgnoreService ignores;
    private final Cooldowns cooldowns;
    private final LongSupplier clock;
    /**
     * Maps a player id to the partner they would reply to and the send time; each send overwrites
     * the entry of both sides, so only the latest conversation per player is kept.
     */
    private final Map<UUID, ReplyTarget> replyTargets = new ConcurrentHashMap<>();

    private volatile Duration replyTimeout;
    private volatile Duration rateLimit;
    private volatile int maxLength;
    private volatile Optional<Sound> receiveSound;

    public PrivateMessageServiceImpl(
            MessageService messages,
            PlayerDataService playerData,
            IgnoreService ignores,
            Cooldowns cooldowns,
            LongSupplier clock,
            Duration replyTimeout,
            Duration rateLimit,
            int maxLength,
            Optional<Sound> receiveSound) {
        this.messages = messages;
        this.playerData = playerData;
        this.ignores = ignores;
        this.cooldowns = cooldowns;
        this.clock = clock;
        this.replyTimeout = replyTimeout;
        this.rateLimit = rateLimit;
        this.maxLength = maxLength;
        this.receiveSound = receiveSound;
    }

    /** Applies fresh values from the module configuration. */
    public void settings(Duration replyTimeout, Duration rateLimit, int maxLength, Optional<Sound> receiveSound) {
        this.replyTimeout = replyTimeout;
        this.rateLimit = rateLimit;
        this.maxLength = maxLength;
        this.receiveSound = receiveSound;
    }

    @Override
    public SendResult send(CommandSender sender, Player recipient, String message) {
        // Length is checked on the trimmed text, so surrounding whitespace does not count toward
        // maxLength and a blank message is rejected; with maxLength 5, "  hello  " passes and
        // "hello!" fails.
        String body = message.trim();
        if (body.isEmpty() || body.length() > maxLength) {
            return SendResult.INVALID_MESSAGE;
        }
        UUID senderId = sender instanceof Player player ? player.getUniqueId() : CONSOLE_ID;
        if (senderId.equals(recipient.getUniqueId())) {
            return SendResult.SELF;
        }
        // Holders of the bypass permission skip the ignore and accepting checks.
        boolean staff = sender.hasPermission("crownstudios.msg.bypass.ignore");
        if (!staff && ignores.isIgnoring(recipient.getUniqueId(), senderId)) {
            return SendResult.IGNORED;
        }
        // A recipient with no stored msg-accepting flag counts as accepting, because the lookup
        // defaults to true.
        if (!staff
                && !playerData.flag(recipient.getUniqueId(), SETTING_ACCEPTING, true)) {
            return SendResult.RECIPIENT_DISABLED;
        }
        // Only player senders are rate limited; a present remaining duration means the cooldown
        // started by their previous send is still running.
        if (sender instanceof Player && cooldowns.remaining(senderId, RATE_KEY).isPresent()) {
            return SendResult.RATE_LIMITED;
        }

        PrivateMessageEvent event = new PrivateMessageEvent(sender, recipient, body);
        // Listeners may cancel the send or replace its text, so the delivered text is read back
        // from the event rather than taken from body.
        if (Events.cancelled(event)) {
            return SendResult.CANCELLED;
        }
        String delivered = event.getMessage();

        Component toSender =
                messages.component(
                        "msg.sent",
                        Placeholders.text("sender", sender.getName()),
                        Placeholders.text("recipient", recipient.getName()),
                        Placeholders.text("message", delivered));
        Component toRecipient =
                messages.component(
                        "msg.received",
                        Placeholders.text("sender", sender.getName()),
                        Placeholders.text("recipient", recipient.getName()),
                        Placeholders.text("message", delivered));
        sender.sendMessage(toSender);
        recipient.sendMessage(toRecipient);
        receiveSound.ifPresent(recipient::playSound);

        // One timestamp serves both entries, so both sides of the conversation expire together.
        long now = clock.getAsLong();
        // Both sides can reply, the console too (under CONSOLE_ID). Only a player sender starts a
        // cooldown.
        replyTargets.put(recipient.getUniqueId(), new ReplyTarget(senderId, now));
        replyTargets.put(senderId, new ReplyTarget(recipient.getUniqueId(), now));
        if (sender instanceof Player) {
            cooldowns.start(senderId, RATE_KEY, rateLimit);
        }
        return SendResult.SENT;
    }

    @Override
    public Optional<UUID> replyTarget(UUID playerId) {
        ReplyTarget target = replyTargets.get(playerId);
        if (target == null) {
            return Optional.empty();
        }
        // The timeout bound is inclusive: with a 300000 ms timeout, an entry stamped at 1000 is
        // still returned at 301000 and dropped at 301001.
        if (clock.getAsLong() - target.atMillis() > replyTimeout.toMillis()) {
            // The two-argument remove drops the entry only if it is still this same target, so a
            // newer send recorded meanwhile is kept.
            replyTargets.remove(playerId, target);
            return Optional.empty();
        }
        return Optional.of(target.playerId());
    }

    /** Clears the reply state held by or pointing at {@code playerId}. */
    public void forget(UUID playerId) {
        // Removes the player's own entry and every entry naming them as partner, so nobody can
        // reply to them afterwards.
        replyTargets.remove(playerId);
        replyTargets.values().removeIf(target -> target.playerId().equals(playerId));
    }

    private record ReplyTarget(UUID playerId, long atMillis) {}
}
