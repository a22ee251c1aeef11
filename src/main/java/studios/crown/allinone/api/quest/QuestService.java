package studios.crown.allinone.api.quest;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/** Quests: statistic-driven objectives with per-player progress. */
public interface QuestService {

    /** All quests on this server. */
    List<Quest> quests();

    /**
     * Lookup by Quest.id. Empty when no quest has that id.
     */
    Optional<Quest> quest(String id);

    /** The player's progress across all quests. */
    List<QuestProgress> progress(Player player);

    /** The player's progress of one quest. */
    Optional<QuestProgress> progress(Player player, String questId);

    /** The player's currently running quests. */
    List<Quest> active(UUID uuid);

    /** Activates a quest. */
    CompletableFuture<Result> accept(Player player, String questId);

    /** Abandons an active quest. */
    CompletableFuture<Result> abandon(Player player, String questId);

    /** Claims the rewards of a completed quest. */
    CompletableFuture<Result> claim(Player player, String questId);

    /**
     * The outcome of accept, abandon and claim. Only OK means the action took effect.
     */
    enum Result {
        OK,
        UNKNOWN_QUEST,
        /** The quest is not in the state this action needs. */
        WRONG_STATE,
        LIMIT_REACHED,
        NO_PERMISSION,
        CANCELLED,
        FAILED
    }

    /**
     * A quest's per-player state, carried in QuestProgress next to its timestamps.
     */
    enum State {
        AVAILABLE, ACTIVE, COMPLETED, CLAIMED, LOCKED
    }

    /** One quest with its state and per-objective progress. */
    record QuestProgress(
            Quest quest,
            State state,
            Map<String, Long> progress,
            Optional<Instant> acceptedAt,
            Optional<Instant> completedAt,
            Optional<Instant> availableAt) {
    }
}
