package studios.crown.allinone.api.teleport;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Tracks open teleport requests.
 */
public interface TeleportRequestService {

    /**
     * Opens a request from {@code sender} to {@code target}.
     *
     * @param target    the player being asked
     * @param direction which way the travel goes
     * @return the outcome of the attempt
     */
    SendResult send(Player sender, Player target, TeleportRequest.Direction direction);

    /**
     * The requests {@code player} has received.
     *
     * @param player whom the requests were sent to
     * @return the pending requests
     */
    List<TeleportRequest> pendingFor(UUID player);

    /** The request from {@code sender} to {@code target}, when still open. */
    Optional<TeleportRequest> pending(UUID sender, UUID target);

    /**
     * The request {@code /tpaccept} should act on by default: the most recent
     * one.
     */
    Optional<TeleportRequest> newestFor(UUID player);

    /**
     * Accepts a request and sets the travel off.
     *
     * @param request the request being answered
     * @return the outcome
     */
    RespondResult accept(TeleportRequest request);

    /**
     * Denies a request, whether withdrawn by its sender or rejected by its
     * recipient.
     *
     * @param request the request in question
     * @return whether the request was still open
     */
    boolean deny(TeleportRequest request);

    /**
     * Cancels everything {@code player} has sent and everything sent to them.
     *
     * @return the number of requests dropped
     */
    int clearFor(UUID player);

    /** Outcome of {@link #send}. */
    enum SendResult {
        /**
         * A new request was opened and no earlier one was replaced.
         */
        SENT,
        /** An existing pending request was replaced. */
        REPLACED,
        IGNORED,
        TARGET_DISABLED,
        /** The target already holds the maximum number of pending requests. */
        TOO_MANY_PENDING,
        COOLDOWN,
        CANCELLED
    }

    /** Outcome of {@link #accept}. */
    enum RespondResult {
        /**
         * The request was answered and the traveller's teleport was set off.
         */
        ACCEPTED,
        /**
         * The request had lapsed by the time it was answered, so nobody travels.
         */
        EXPIRED,
        /**
         * Nobody travels because a player in the request is offline.
         */
        PLAYER_OFFLINE,
        /**
         * Differs from EXPIRED because the request was stopped rather than left to lapse.
         */
        CANCELLED
    }
}
