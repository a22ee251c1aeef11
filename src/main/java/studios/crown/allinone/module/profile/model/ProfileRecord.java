package studios.crown.allinone.module.profile.model;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import studios.crown.allinone.api.player.PlayerProfile;

/**
 * A player's live in-memory profile. Stable fields are {@code volatile} so they can be read from any
 * thread; dirtiness and the join flag are atomic.
 *
 * <p>Playtime is tracked as a stored total plus the start of the <em>current</em> session. Joining
 * sets the session start, and {@link #endSession(long)} folds the elapsed seconds into the total, so
 * {@link #playtime(long)} is always cheap to compute and accurate down to the second.
 */
public final class ProfileRecord {

    /**
     * Fixed for the record's lifetime; every lookup and stored row is keyed by it.
     */
    private final UUID uuid;
    private final long firstJoinMillis;

    private volatile String username;
    /** The player's chosen display nickname, or {@code null} for none. Volatile for cross-thread reads. */
    private volatile String nickname;
    /** The normalised form of {@link #nickname}. */
    private volatile String nicknameNorm;
    private volatile long lastSeenMillis;
    /** Best-known playtime in seconds as of the last fold ({@link #foldElapsed} or a quit). */
    private volatile long storedPlaytimeSeconds;
    /** Total seconds spent AFK. */
    private volatile long afkSeconds;
    /**
     * Zero or less means no session is running. The constructor never sets it, so a record loaded
     * from storage has no session until beginSession.
     */
    private volatile long sessionStartMillis;
    private volatile String lastWorld;

    /**
     * Covers only the player row's fields; settings changes are tracked separately in
     * dirtySettings.
     */
    private final AtomicBoolean dirty = new AtomicBoolean();
    /** Whether a session has been started on this record. */
    private final AtomicBoolean joined = new AtomicBoolean();
    /** The player's synced settings, keyed by setting key. */
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    /**
     * Holds keys changed since the last drain, whether they were set or cleared. The write-behind
     * tells the two apart by whether the key is still in settings.
     */
    private final Set<String> dirtySettings = ConcurrentHashMap.newKeySet();

    public ProfileRecord(final StoredPlayer stored) {
        this.uuid = stored.uuid();
        this.username = stored.username();
        this.nickname = stored.nickname();
        this.nicknameNorm = stored.nicknameNorm();
        this.firstJoinMillis = stored.firstJoinMillis();
        this.lastSeenMillis = stored.lastSeenMillis();
        this.storedPlaytimeSeconds = stored.playtimeSeconds();
        this.afkSeconds = stored.afkSeconds();
        this.lastWorld = stored.lastWorld();
    }

    public UUID uuid() {
        return uuid;
    }

    public String username() {
        return username;
    }

    /** Merges the given stored settings into this record without marking them dirty. */
    public void adoptSettings(final Map<String, String> stored) {
        // Overwrites any key already held and leaves dirtySettings untouched, so adopted values
        // are never written back.
        this.settings.putAll(stored);
    }

    /** The value of one setting, or empty when it hasn't been set. */
    public Optional<String> setting(final String key) {
        return Optional.ofNullable(settings.get(key));
    }

    /** Stores a setting value ({@code null} clears it) and marks it for write-behind. */
    public void setting(final String key, final String value) {
        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
        // Marked dirty for a removal too, so the write-behind can delete the stored row.
        dirtySettings.add(key);
    }

    /** Removes and returns the settings changed since the last drain, for the write-behind task. */
    public Set<String> drainDirtySettings() {
        if (dirtySettings.isEmpty()) {
            return Set.of();
        }
        // Removes only the copied keys, so a key first marked after the copy stays queued for the
        // next drain.
        final var keys = Set.copyOf(dirtySettings);
        dirtySettings.removeAll(keys);
        return keys;
    }

    /** Queues {@code keys} for the write-behind again, after a write of them failed. */
    public void requeueSettings(final Collection<String> keys) {
        dirtySettings.addAll(keys);
    }

    /** Whether any settings are waiting to be written behind. */
    public boolean hasDirtySettings() {
        return !dirtySettings.isEmpty();
    }

    /** The player's nickname, if they have set one. */
    public Optional<String> nickname() {
        return Optional.ofNullable(nickname);
    }

    /** Sets (or clears, with {@code null}) the nickname and its normalised form. */
    public void nickname(final String nickname, final String nicknameNorm) {
        // Two volatile writes back-to-back; a concurrent reader may briefly see one new value
        // without the other, but a nickname is consistent once both writes land.
        this.nickname = nickname;
        this.nicknameNorm = nicknameNorm;
    }

    /** Adds {@code seconds} to the player's AFK total and marks the profile dirty. */
    public void addAfkSeconds(final long seconds) {
        // Zero or negative amounts change nothing and leave the dirty flag alone.
        if (seconds <= 0) {
            return;
        }
        this.afkSeconds += seconds;
        markDirty();
    }

    public Duration afkTime() {
        return Duration.ofSeconds(afkSeconds);
    }

    /** Refreshes the stored username if the player's name changed. */
    public void username(final String username) {
        // The name must not be null. An unchanged name does not mark the profile dirty.
        if (!username.equals(this.username)) {
            this.username = username;
            markDirty();
        }
    }

    public void lastWorld(final String lastWorld) {
        // The world must not be null. An unchanged world does not mark the profile dirty.
        if (!lastWorld.equals(this.lastWorld)) {
            this.lastWorld = lastWorld;
            markDirty();
        }
    }

    /**
     * nowMillis must be positive, because a start of zero or less reads as no session. Any running
     * start is replaced without being folded.
     */
    public void beginSession(final long nowMillis) {
        this.sessionStartMillis = nowMillis;
        this.joined.set(true);
    }

    /** Whether a session has been started on this record. */
    public boolean hasJoined() {
        return joined.get();
    }

    /** Folds the current session into the stored total and closes the session. */
    public void endSession(final long nowMillis) {
        // The fold must come before the start is cleared; clearing it first would make the fold a
        // no-op.
        foldElapsed(nowMillis);
        this.lastSeenMillis = nowMillis;
        this.sessionStartMillis = 0L;
        markDirty();
    }

    /**
     * Moves the whole seconds elapsed since the last fold from the running session into the stored total.
     * The session start is then advanced by exactly those seconds; this is a no-op when no session is
     * running or no whole seconds have elapsed yet.
     */
    public void foldElapsed(final long nowMillis) {
        final long start = sessionStartMillis;
        if (start <= 0L) {
            return;
        }
        // Integer division drops partial seconds, and the max keeps a clock step backwards from
        // subtracting. Example: start 10_000 and now 12_750 give 2 seconds, and the start moves to
        // 12_000, carrying 750 ms.
        final long elapsedSeconds = Math.max(0L, (nowMillis - start) / 1000L);
        if (elapsedSeconds > 0L) {
            storedPlaytimeSeconds += elapsedSeconds;
            // Advance by exactly the seconds folded so the sub-second remainder is carried forward.
            sessionStartMillis = start + elapsedSeconds * 1000L;
            markDirty();
        }
    }

    /** Total playtime, including the in-progress session. */
    public Duration playtime(final long nowMillis) {
        final long start = sessionStartMillis;
        // Counts live seconds the same way as foldElapsed but does not move them into the stored
        // total.
        final long live = start > 0L ? Math.max(0L, (nowMillis - start) / 1000L) : 0L;
        return Duration.ofSeconds(storedPlaytimeSeconds + live);
    }

    public void markDirty() {
        dirty.set(true);
    }

    /** Marks the profile clean, returning whether it had unsaved changes to flush. */
    public boolean clearDirty() {
        // getAndSet means only one of two concurrent flushers sees true for the same change.
        return dirty.getAndSet(false);
    }

    public boolean isDirty() {
        return dirty.get();
    }

    /** Snapshots the record as a persistable row, counting the current session in the playtime. */
    public StoredPlayer toStored(final long nowMillis) {
        final long start = sessionStartMillis;
        // While a session runs, the row records now as last seen; otherwise it keeps the value set
        // by endSession.
        final long lastSeen = start > 0L ? nowMillis : lastSeenMillis;
        return new StoredPlayer(
                uuid, username, nickname, nicknameNorm, firstJoinMillis, lastSeen, playtime(nowMillis).toSeconds(), afkSeconds, lastWorld);
    }

    /** Snapshots the record as the immutable public value, including the live session total. */
    public PlayerProfile toProfile(final long nowMillis) {
        // Unlike toStored, last seen here is the stored value even during a session.
        return new PlayerProfile(
                uuid,
                username,
                Instant.ofEpochMilli(firstJoinMillis),
                Instant.ofEpochMilli(lastSeenMillis),
                playtime(nowMillis),
                Optional.ofNullable(lastWorld));
    }
}
