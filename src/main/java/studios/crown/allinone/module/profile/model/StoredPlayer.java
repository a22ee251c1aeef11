package studios.crown.allinone.module.profile.model;

import java.util.UUID;

/**
 * A player row exactly as stored in the {@code players} table. This is the repository's unit of
 * persistence; {@link ProfileRecord} is the mutable, thread-safe view kept in memory.
 */
public record StoredPlayer(
        UUID uuid,
        String username,
        String nickname,
        String nicknameNorm,
        long firstJoinMillis,
        long lastSeenMillis,
        long playtimeSeconds,
        long afkSeconds,
        String lastWorld
) {

    /** A fresh row for a player we have never database-seen before. */
    public static StoredPlayer fresh(final UUID uuid, final String username, final long nowMillis) {
        // Nickname, its normalised form and last world start null, first join and last seen are
        // both nowMillis, and both totals start at zero.
        return new StoredPlayer(uuid, username, null, null, nowMillis, nowMillis, 0L, 0L, null);
    }
}
