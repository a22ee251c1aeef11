package studios.crown.allinone.api.friend;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/**
 * The friends directory. Cached reads are synchronous; relationship changes
 * resolve asynchronously.
 */
public interface FriendService {

    /** The players this one has befriended, from the cache. */
    Set<UUID> friends(UUID playerId);

    /** Loads the friend list from storage, for players who may not be cached. */
    CompletableFuture<Set<UUID>> friendsOffline(UUID playerId);

    /**
     * Answers for playerId's own friend list, the same set that friends returns.
     */
    boolean isFriend(UUID playerId, UUID otherId);

    /** Players who have requested friendship with this one. */
    Set<UUID> incomingRequests(UUID playerId);

    /** Sends a friend request from {@code from} to the target. */
    CompletableFuture<Result> request(Player from, UUID targetId);

    /** Accepts a request the player has received from {@code requesterId}. */
    CompletableFuture<Result> accept(Player player, UUID requesterId);

    /**
     * Declines a request the player has received from requesterId; the future completes with a
     * Result.
     */
    CompletableFuture<Result> deny(Player player, UUID requesterId);

    /**
     * Ends an existing friendship with friendId; the future completes with a Result.
     */
    CompletableFuture<Result> remove(Player player, UUID friendId);

    /**
     * How a relationship change resolved. Every future returned by request, accept, deny and
     * remove completes with one of these.
     */
    enum Result {
        OK,
        ALREADY_FRIENDS,
        ALREADY_REQUESTED,
        NO_REQUEST,
        NOT_FRIENDS,
        /** They have turned requests off. */
        NOT_ACCEPTING,
        LIMIT_REACHED,
        SELF,
        FAILED
    }
}
