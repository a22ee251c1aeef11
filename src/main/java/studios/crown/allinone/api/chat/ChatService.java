package studios.crown.allinone.api.chat;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * The chat spine: channels, sending, spying and operator controls.
 */
public interface ChatService {

    // -------------------- channels --------------------

    /** @return every known channel. */
    List<ChatChannel> channels();

    Optional<ChatChannel> channel(String id);

    /** The channel this player's ordinary chat currently goes to. */
    ChatChannel currentChannel(UUID playerId);

    /**
     * Switches a player's current channel.
     */
    SwitchResult setChannel(Player player, String channelId);

    /**
     * NO_PERMISSION refers to the channel's permission node. A channel whose permission is empty
     * is public.
     */
    enum SwitchResult {
        SWITCHED,
        ALREADY,
        NOT_FOUND,
        NO_PERMISSION
    }

    // -------------------- speaking --------------------

    /**
     * Sends into a specific channel.
     */
    SendResult send(Player sender, String channelId, String content);

    enum SendResult {
        SENT,
        NO_CHANNEL,
        MUTED,
        CHAT_MUTED,
        /** Faster than the slow-mode window. */
        TOO_FAST,
        /** Same as the player's previous message. */
        REPEATED,
        /** A filter rejected it. */
        FILTERED,
        INVALID,
        /** Some other listener cancelled it. */
        CANCELLED,
        /** No recipient received it. */
        NOBODY_HEARD
    }

    // -------------------- spying --------------------

    boolean isSpying(UUID playerId);

    /**
     * Sets whether a player sees other channels' traffic.
     */
    void setSpying(UUID playerId, boolean spying);

    // -------------------- operator controls --------------------

    boolean isChatMuted();

    void setChatMuted(boolean muted);

    Duration slowMode();

    /**
     * Sets the slow-mode window. A message sent faster than this window is refused with TOO_FAST.
     */
    void setSlowMode(Duration minimumGap);

    /** Clears chat for everyone and returns how many players received it. */
    int clearChat();
}
