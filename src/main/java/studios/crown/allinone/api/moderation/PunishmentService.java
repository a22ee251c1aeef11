package studios.crown.allinone.api.moderation;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Issues punishments and answers questions about them.
 */
public interface PunishmentService {

    /** Applies the punishment. */
    CompletableFuture<PunishResult> punish(PunishmentRequest request);

    /** Lifts one punishment by its id. Empty when there is no such id. */
    CompletableFuture<Optional<Punishment>> revoke(long id, Optional<UUID> actorId, String actorName, Optional<String> reason);

    /** Lifts whatever of {@code type} the target holds. Empty when there was none. */
    CompletableFuture<Optional<Punishment>> revokeActive(UUID targetId, PunishmentType type, Optional<UUID> actorId, String actorName, Optional<String> reason);

    /** Synchronous mute lookup. */
    Optional<Punishment> activeMute(UUID targetId);

    /** The target's active ban, if any. */
    CompletableFuture<Optional<Punishment>> activeBan(UUID targetId);

    /** The still-active punishment of this type, if any. */
    CompletableFuture<Optional<Punishment>> active(UUID targetId, PunishmentType type);

    /**
     * The target's punishment history.
     *
     * @param limit how many, at most
     * @param since epoch millis lower bound
     */
    CompletableFuture<List<Punishment>> history(UUID targetId, int limit, long since);

    /** The target's warnings. */
    CompletableFuture<List<Punishment>> warnings(UUID targetId);

    /** How many of the target's warnings fell within {@code window} before now. */
    CompletableFuture<Integer> warningCount(UUID targetId, Duration window);

    /** Clears the target's warnings. Returns how many were cleared. */
    CompletableFuture<Integer> clearWarnings(UUID targetId, Optional<UUID> actorId, String actorName);

    /**
     * What {@link #punish} did.
     *
     * @param status      outcome
     * @param punishment  the applied punishment; empty for refusals
     */
    record PunishResult(
            Status status,
            Optional<Punishment> punishment) {

        /**
         * How punish ended. APPLIED reports a new punishment; for the other statuses the record's
         * contract is that the punishment field is empty.
         */
        public enum Status {
            APPLIED,
            ALREADY_PUNISHED,
            NOT_ONLINE,
            CANCELLED,
            FAILED
        }

        /**
         * Shorthand for a result with no punishment, meant for the refusal statuses. The status is
         * stored as given and is not checked.
         */
        public static PunishResult failure(Status status) {
            return new PunishResult(status, Optional.empty());
        }
    }
}
