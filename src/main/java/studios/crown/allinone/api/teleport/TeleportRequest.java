package studios.crown.allinone.api.teleport;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * An open request between two players, not yet answered.
 *
 * @param sender    who issued the request
 * @param target    who was asked
 * @param direction which way the travel goes
 * @param createdAt when the request was issued
 * @param expiresAt when the request stops being answerable
 */
public record TeleportRequest(UUID sender, UUID target, Direction direction,
                              Instant createdAt, Instant expiresAt) {

    /** Which way a request sends whom. */
    public enum Direction {
        /** The sender travels to the target. */
        TO_TARGET,
        /** The target travels to the sender. */
        TO_SENDER
    }

    /**
     * Every request has five non-null parts and two distinct players.
     */
    public TeleportRequest {
        Objects.requireNonNull(sender, "sender");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(direction, "direction");
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(expiresAt, "expiresAt");
        if (sender.equals(target)) {
            throw new IllegalArgumentException("A player cannot request a teleport to themselves");
        }
    }

    /**
     * Whether the request has lapsed.
     *
     * @param now the instant to test against
     * @return {@code true} once {@code now} is on or after {@link #expiresAt()}
     */
    public boolean hasExpired(Instant now) {
        // Expiry is inclusive: when now equals expiresAt exactly, the request has already lapsed.
        return !now.isBefore(expiresAt);
    }

    /** Who actually moves. */
    public UUID traveller() {
        // TO_TARGET moves the sender, while TO_SENDER moves the target.
        return direction == Direction.TO_TARGET ? sender : target;
    }

    /** Who stays put and is travelled to. */
    public UUID destination() {
        // Always the other player from traveller(), since the constructor rejects a sender equal
        // to the target.
        return direction == Direction.TO_TARGET ? target : sender;
    }
}
