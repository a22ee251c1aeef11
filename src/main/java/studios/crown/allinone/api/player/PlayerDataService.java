package studios.crown.allinone.api.player;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Per-player persistent data: the shared settings, nicknames and AFK time.
 *
 * <p>The synchronous methods serve hot paths; the methods returning futures are the offline and
 * asynchronous variants.
 */
public interface PlayerDataService {

    // -- online (hot path) ---------------------------------------------------------------------------

    /** The player's value for a setting, or empty if unset. */
    Optional<String> setting(UUID uuid, String key);

    /** The player's boolean setting, treating an unset value as {@code defaultValue}. */
    boolean flag(UUID uuid, String key, boolean defaultValue);

    /**
     * Synchronous write for the hot path. Use setSettingOffline when the player may be offline,
     * and setFlag for booleans. Keys are the constants in PlayerSettings.
     */
    void setSetting(UUID uuid, String key, String value);

    /** Convenience for boolean settings. */
    void setFlag(UUID uuid, String key, boolean value);

    /** Removes the player's value for a setting. */
    void clearSetting(UUID uuid, String key);

    // -- offline (async) -----------------------------------------------------------------------------

    /** Loads a setting without the player being online. */
    CompletableFuture<Optional<String>> settingOffline(UUID uuid, String key);

    /** Writes a setting without the player being online. */
    CompletableFuture<Void> setSettingOffline(UUID uuid, String key, String value);

    // -- nicknames -----------------------------------------------------------------------------------

    /** The player's nickname, or empty. */
    Optional<String> nickname(UUID uuid);

    /**
     * Asynchronous, unlike the nickname read above. nicknameHolder answers the reverse lookup from
     * a nickname to its holder, so callers that check uniqueness should complete this future
     * before relying on it.
     */
    CompletableFuture<Void> setNickname(UUID uuid, String nickname);

    /** Looks up which player holds a nickname, if any. */
    CompletableFuture<Optional<UUID>> nicknameHolder(String nickname);

    // -- afk -----------------------------------------------------------------------------------------

    /** Adds to the time the player has been AFK. */
    void addAfkSeconds(UUID uuid, long seconds);

    /** How long the player has been AFK. */
    Duration afkTime(UUID uuid);
}
