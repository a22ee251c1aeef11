package studios.crown.allinone.api.moderation;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** What you ask {@link PunishmentService#punish} to do. */
public record PunishmentRequest(
        UUID targetId,

        String targetName,

        PunishmentType type,

        /** Empty for the console. */
        Optional<UUID> actorId,

        String actorName,

        Optional<String> reason,

        /** Required for temporary types. */
        Optional<Duration> duration,

        boolean silent) {

    /**
     * @param targetId   who to punish
     * @param targetName the target's name
     * @param type       what to give
     * @param actorId    who is giving it, empty for the console
     * @param actorName  the actor's name
     * @param reason     empty when none was given
     * @param duration   required for temporary types
     * @param silent     whether the punishment is silent
     */
    public PunishmentRequest {
        // Every field must be non-null; absent values are Optional.empty().
        Objects.requireNonNull(targetId, "targetId");
        Objects.requireNonNull(targetName, "targetName");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(actorName, "actorName");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(duration, "duration");
        // Only a missing duration is rejected, and only for TEMPBAN and TEMPMUTE. A duration given
        // with any other type is accepted as it is.
        if (type.isTemporary() && duration.isEmpty()) {
            throw new IllegalArgumentException(type + " needs a duration");
        }
    }
}
