package studios.crown.allinone.api.player;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * An immutable snapshot of a player's profile.
 *
 * @param uuid      the player's unique id
 * @param username  the name the player last joined with
 * @param firstJoin when the player first joined
 * @param lastSeen  when the player's last session ended (or was last saved)
 * @param playtime  total time played, including the session in progress when the snapshot was taken
 * @param lastWorld the world the player was last in, when known
 */
public record PlayerProfile(UUID uuid, String username, Instant firstJoin, Instant lastSeen,
                            Duration playtime, Optional<String> lastWorld) {

    /**
     * An unknown last world must be Optional.empty(), never null, or construction throws.
     */
    public PlayerProfile {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(username, "username");
        Objects.requireNonNull(firstJoin, "firstJoin");
        Objects.requireNonNull(lastSeen, "lastSeen");
        Objects.requireNonNull(playtime, "playtime");
        Objects.requireNonNull(lastWorld, "lastWorld");
    }
}
