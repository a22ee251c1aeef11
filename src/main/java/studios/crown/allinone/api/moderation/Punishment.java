package studios.crown.allinone.api.moderation;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * One punishment, as an immutable snapshot.
 *
 * <p>The actor's uuid is optional because the console can punish too.
 */
public record Punishment(
        /** Stable identifier, used to revoke a specific punishment. */
        long id,

        UUID targetId,

        /** The target's name as it was when they were punished. */
        String targetName,

        PunishmentType type,

        /** Absent when the console issued it. */
        Optional<UUID> actorId,

        /** Who gave the punishment. */
        String actorName,

        /** Absent when none was given. */
        Optional<String> reason,

        boolean silent,

        /** Epoch millis. */
        long createdAt,

        /** Empty for anything permanent. */
        Optional<Long> expiresAt,

        /** Cleared when revoked or expired. */
        boolean active,

        Optional<UUID> revokedBy,
        Optional<Long> revokedAt,
        Optional<String> revokeReason) {

    /**
     * @param id           stable identifier
     * @param targetId     target's uuid
     * @param targetName   target's name at the time
     * @param type         what was given
     * @param actorId      who gave it, empty for the console
     * @param actorName    actor's name at the time
     * @param reason       empty when none was given
     * @param silent       whether it was silent
     * @param createdAt    epoch millis
     * @param expiresAt    empty for anything permanent
     * @param active       false once revoked or expired
     * @param revokedBy    who lifted it
     * @param revokedAt    epoch millis
     * @param revokeReason why it was lifted
     */
    public Punishment {
        // id, silent, createdAt and active are primitives. Every other field must be non-null,
        // with absent values passed as Optional.empty().
        Objects.requireNonNull(targetId, "targetId");
        Objects.requireNonNull(targetName, "targetName");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(actorName, "actorName");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(expiresAt, "expiresAt");
        Objects.requireNonNull(revokedBy, "revokedBy");
        Objects.requireNonNull(revokedAt, "revokedAt");
        Objects.requireNonNull(revokeReason, "revokeReason");
    }

    /**
     * Depends only on expiresAt, not on type, so a KICK or WARN with no expiry also reads as
     * permanent.
     */
    public boolean isPermanent() {
        return expiresAt.isEmpty();
    }

    /** Whether this still restricts the target at {@code nowMillis}, expiry included. */
    public boolean isActiveAt(long nowMillis) {
        // All three must hold: the active flag is set, the type is a ban or mute, and there is
        // either no expiry or one strictly after nowMillis. With expiry 1000 and nowMillis 1000
        // the result is false.
        return active && type.isOngoing() && expiresAt.map(at -> at > nowMillis).orElse(true);
    }
}
