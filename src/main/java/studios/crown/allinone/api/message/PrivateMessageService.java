package studios.crown.allinone.api.message;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Player-to-player messaging and the reply chain.
 */
public interface PrivateMessageService {

    /**
     * Delivers the message. The {@code sender} need not be a {@link Player}.
     */
    SendResult send(CommandSender sender, Player recipient, String message);

    /** Who {@code playerId} would reply to, if anyone. */
    Optional<UUID> replyTarget(UUID playerId);

    /**
     * The outcome of send. IGNORED and RECIPIENT_DISABLED come from the recipient's settings; SELF
     * covers a sender messaging themselves.
     */
    enum SendResult {
        SENT,
        /** The recipient ignores the sender. */
        IGNORED,
        /** The recipient has private messages turned off. */
        RECIPIENT_DISABLED,
        SELF,
        RATE_LIMITED,
        INVALID_MESSAGE,
        CANCELLED
    }
}
