package studios.crown.allinone.module.profile.service;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongSupplier;

import studios.crown.allinone.api.cache.SessionCache;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.player.PlayerDataService;
import studios.crown.allinone.api.player.PlayerProfile;
import studios.crown.allinone.api.player.ProfileService;
import studios.crown.allinone.api.storage.StorageProvider;
import studios.crown.allinone.module.profile.model.ProfileRecord;
import studios.crown.allinone.module.profile.model.StoredPlayer;
import studios.crown.allinone.module.profile.repository.PlayerRepository;
import studios.crown.allinone.module.profile.repository.PlayerSettingsRepository;
import studios.crown.allinone.util.Text;

/**
 * The {@link ProfileService} and {@link PlayerDataService}, backed by the
 * storage provider.
 *
 * <h2>Persistence model</h2>
 * A player's data is loaded once, into a {@link ProfileRecord}, when they join,
 * and held in the session cache for the whole session.
 *
 * <p>There are two write paths:
 * <ul>
 *   <li>the <b>dirty flush</b>: a periodic pass that writes out every record
 *       changed since the last pass, batched in one transaction;</li>
 *   <li>the <b>session-end save</b>: when a player quits, their record is
 *       snapshotted, released from the cache and written asynchronously.</li>
 * </ul>
 */
public final class ProfileServiceImpl implements ProfileService, PlayerDataService {

    private final SessionCache<ProfileRecord> sessions;
    private final StorageProvider storage;
    private final PlayerRepository repository;
    private final PlayerSettingsRepository settingsRepository;
    private final ModuleLogger logger;
    private final LongSupplier clock;

    public ProfileServiceImpl(SessionCache<ProfileRecord> sessions,
                              StorageProvider storage,
                              PlayerRepository repository,
                              PlayerSettingsRepository settingsRepository,
                              ModuleLogger logger,
                              LongSupplier clock) {
        this.sessions = sessions;
        this.storage = storage;
        this.repository = repository;
        this.settingsRepository = settingsRepository;
        this.logger = logger;
        this.clock = clock;
    }

    // --- reads ------------------------------------------------------------

    @Override
    public Optional<PlayerProfile> cached(UUID playerId) {
        // The clock is read once, so every profile built in this call is computed against the same
        // instant.
        long now = clock.getAsLong();
        return sessions.get(playerId).map(record -> record.toProfile(now));
    }

    @Override
    public CompletableFuture<Optional<PlayerProfile>> lookup(UUID playerId) {
        Optional<PlayerProfile> fromCache = cached(playerId);
        if (fromCache.isPresent()) {
            return CompletableFuture.completedFuture(fromCache);
        }
        // A player not loaded here is read from storage and turned into a profile through a
        // throwaway record, which is never cached.
        return storage.query(connection -> repository.findByUuid(connection, playerId))
                .thenApply(stored -> stored.map(this::toProfile));
    }

    @Override
    public CompletableFuture<Optional<PlayerProfile>> lookupByName(String username) {
        // This scans every loaded record and matches names case-insensitively, and the first match
        // wins; storage is queried only when no loaded player matches.
        long now = clock.getAsLong();
        // A loaded profile is always the freshest answer for an online player.
        Optional<PlayerProfile> fromCache = sessions.values().stream()
                .filter(record -> record.username().equalsIgnoreCase(username))
                .findFirst()
                .map(record -> record.toProfile(now));
        if (fromCache.isPresent()) {
            return CompletableFuture.completedFuture(fromCache);
        }
        return storage.query(connection -> repository.findByName(connection, username))
                .thenApply(stored -> stored.map(this::toProfile));
    }

    @Override
    public Collection<PlayerProfile> loadedProfiles() {
        long now = clock.getAsLong();
        return sessions.values().stream().map(record -> record.toProfile(now)).toList();
    }

    // --- settings ---------------------------------------------------------

    @Override
    public Optional<String> setting(UUID playerId, String key) {
        return sessions.get(playerId).flatMap(record -> record.setting(key));
    }

    @Override
    public boolean flag(UUID playerId, String key, boolean defaultValue) {
        // "true" in any letter case, or "1", counts as set; any other stored value is false. A
        // player not loaded here gets defaultValue.
        return setting(playerId, key)
                .map(value -> Boolean.parseBoolean(value) || "1".equals(value))
                .orElse(defaultValue);
    }

    @Override
    public void setSetting(UUID playerId, String key, String value) {
        // This does nothing for a player not loaded on this server; nothing reaches storage until
        // a flush or the session-end save.
        sessions.get(playerId).ifPresent(record -> record.setting(key, value));
    }

    @Override
    public void setFlag(UUID playerId, String key, boolean value) {
        setSetting(playerId, key, Boolean.toString(value));
    }

    @Override
    public void clearSetting(UUID playerId, String key) {
        // Setting null makes the key absent, so takeSettingChanges later files it as a removal
        // rather than a write.
        sessions.get(playerId).ifPresent(record -> record.setting(key, null));
    }

    // The cache is authoritative for players loaded on this server; only a
    // player who is not loaded here is read from the database.

    @Override
    public CompletableFuture<Optional<String>> settingOffline(UUID playerId, String key) {
        Optional<String> cached = setting(playerId, key);
        if (cached.isPresent()) {
            return CompletableFuture.completedFuture(cached);
        }
        // A loaded player without the key has no value, whatever the table says.
        if (sessions.contains(playerId)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return storage.query(connection -> settingsRepository.find(connection, playerId, key));
    }

    @Override
    public CompletableFuture<Void> setSettingOffline(UUID playerId, String key, String value) {
        // Updates the cached copy too, for a player who happens to be loaded here.
        setSetting(playerId, key, value);
        // The row is written straight away, whether or not the player is loaded here.
        return storage.execute(connection -> settingsRepository.save(connection, playerId, key, value));
    }

    // --- nicknames --------------------------------------------------------

    @Override
    public Optional<String> nickname(UUID playerId) {
        return sessions.get(playerId).flatMap(ProfileRecord::nickname);
    }

    @Override
    public CompletableFuture<Void> setNickname(UUID playerId, String nickname) {
        // A null nickname clears it, and its normalised form is then null too.
        String normalised = nickname == null ? null : Text.normalise(nickname);
        // The cached copy changes before the storage write completes.
        sessions.get(playerId).ifPresent(record -> record.nickname(nickname, normalised));
        // A player in their first session has no row until the next flush; their row is written
        // now, nickname included, so the uniqueness lookup sees it.
        Optional<StoredPlayer> firstRow = sessions.get(playerId).map(record -> record.toStored(clock.getAsLong()));
        // The repository reports whether the update found the player's row.
        return storage.query(connection -> {
                    boolean updated = repository.updateNickname(connection, playerId, nickname, normalised);
                    if (!updated && firstRow.isPresent()) {
                        repository.save(connection, firstRow.get());
                        return true;
                    }
                    return updated;
                })
                .thenAccept(updated -> {
                    // A missing row is only logged, and the returned future still completes
                    // normally.
                    if (!updated) {
                        logger.warn("Nickname for {} was not stored: the player has no row in players, "
                                + "which means they have never joined.", playerId);
                    }
                });
    }

    @Override
    public CompletableFuture<Optional<UUID>> nicknameHolder(String normalisedNickname) {
        return storage.query(connection -> repository.findByNicknameNorm(connection, normalisedNickname));
    }

    // --- afk accounting ---------------------------------------------------

    @Override
    public void addAfkSeconds(UUID playerId, long seconds) {
        sessions.get(playerId).ifPresent(record -> record.addAfkSeconds(seconds));
    }

    @Override
    public Duration afkTime(UUID playerId) {
        return sessions.get(playerId).map(ProfileRecord::afkTime).orElse(Duration.ZERO);
    }

    // --- session lifecycle -----------------------------------------------

    /**
     * Load (creating if necessary) a player's profile and start their session.
     *
     * @return the loaded record; {@code created} is true for a first-ever join
     */
    public HydrationResult hydrate(UUID playerId, String username) {
        final long now = clock.getAsLong();
        // This blocks the calling thread until storage answers. A storage failure is thrown from
        // join, and then no session is cached.
        Hydration loaded = storage.query(connection -> {
            Optional<StoredPlayer> existing = repository.findByUuid(connection, playerId);
            // A player with no row cannot have settings rows, so the second query is skipped.
            Map<String, String> settings = existing.isEmpty()
                    ? Map.of()
                    : settingsRepository.findAll(connection, playerId);
            return new Hydration(existing, settings);
        }).join();

        boolean created = loaded.stored().isEmpty();
        StoredPlayer stored = loaded.stored()
                .orElseGet(() -> StoredPlayer.fresh(playerId, username, now));

        ProfileRecord record = new ProfileRecord(stored);
        record.adoptSettings(loaded.settings());
        // The name given at join replaces the stored one.
        record.username(username);          // a player may have changed their name
        if (created) {
            // A first join has no row yet, and nothing is written here; the row exists only after
            // the next flushDirty.
            record.markDirty();             // persist the new row at the next flush
        }

        // The record goes into the cache only once it is fully built, so readers never see one
        // without its settings.
        sessions.put(playerId, record);
        logger.debug("Hydrated profile for {} ({}), new={}, settings={}", username, playerId, created,
                loaded.settings().size());
        return new HydrationResult(record, created);
    }

    /** Drop a session whose load failed. */
    public void discard(UUID playerId) {
        sessions.evict(playerId);
    }

    /** The cached record for a player, if they are loaded on this server. */
    public Optional<ProfileRecord> record(UUID playerId) {
        return sessions.get(playerId);
    }

    /**
     * End a session and persist the record.
     *
     * The record is released from the session cache synchronously; the snapshot
     * and its pending setting changes are then saved in one transaction.
     */
    public CompletableFuture<Void> endSessionAndSave(UUID playerId) {
        Optional<ProfileRecord> found = sessions.get(playerId);
        // A player with no session has nothing to save, and the future is already complete.
        if (found.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        ProfileRecord record = found.get();
        long now = clock.getAsLong();

        // The session is ended before the snapshot is taken, so the snapshot includes the time up
        // to now.
        record.endSession(now);
        StoredPlayer snapshot = record.toStored(now);
        // The snapshot and the drained setting keys are taken before the release, and the async
        // write uses only these copies, not the live record.
        SettingChanges changes = takeSettingChanges(record);

        sessions.release(playerId);
        return storage.transaction(connection -> {
            repository.save(connection, snapshot);
            settingsRepository.applyChanges(connection, playerId, changes.written(), changes.removed());
            return null;
        }).exceptionally(error -> {
            logger.error("Could not save profile for " + snapshot.username() + " (" + playerId + ") on quit", error);
            // Queued again: the released record stays cached for its grace period, and the next
            // flush retries it.
            record.markDirty();
            requeue(record, changes);
            return null;
        }).thenApply(ignored -> null);
    }

    /**
     * Flush dirty profiles and changed settings in a single transaction.
     *
     * Every loaded record is folded forward first, so a record whose only change
     * is time passing is still picked up. Returns the number of profiles written.
     */
    public CompletableFuture<Integer> flushDirty() {
        long now = clock.getAsLong();
        List<StoredPlayer> pendingPlayers = new ArrayList<>();
        Map<UUID, SettingChanges> pendingSettings = new LinkedHashMap<>();

        for (ProfileRecord record : sessions.values()) {
            // Folding elapsed time first can itself dirty the record.
            record.foldElapsed(now);
            // Setting changes are collected separately from the profile flag, so a record can add
            // settings without adding a player row.
            if (record.hasDirtySettings()) {
                pendingSettings.put(record.uuid(), takeSettingChanges(record));
            }
            // Only records for which clearDirty returns true are written. A change made after this
            // point is left for the next pass.
            if (record.clearDirty()) {
                pendingPlayers.add(record.toStored(now));
            }
        }

        // When nothing changed, no transaction is opened.
        if (pendingPlayers.isEmpty() && pendingSettings.isEmpty()) {
            return CompletableFuture.completedFuture(0);
        }

        // The count is captured now because the list is used inside the async transaction.
        int written = pendingPlayers.size();
        return storage.transaction(connection -> {
            repository.saveAll(connection, pendingPlayers);
            for (Map.Entry<UUID, SettingChanges> entry : pendingSettings.entrySet()) {
                settingsRepository.applyChanges(
                        connection, entry.getKey(), entry.getValue().written(), entry.getValue().removed());
            }
            return written;
        }).exceptionally(error -> {
            logger.error("Could not flush " + written + " profile(s) and "
                    + pendingSettings.size() + " settings change(s)", error);
            // Queued again, so the next pass retries what this one could not write.
            pendingPlayers.forEach(stored -> sessions.get(stored.uuid()).ifPresent(ProfileRecord::markDirty));
            pendingSettings.forEach((playerId, changes) -> sessions.get(playerId)
                    .ifPresent(record -> requeue(record, changes)));
            return 0;
        });
    }

    /**
     * Split a record's dirty setting keys into writes and removals, resolving
     * each against the current in-memory value so a key touched twice in one
     * window persists its final state.
     */
    private SettingChanges takeSettingChanges(ProfileRecord record) {
        // Each key resolves to its current value. For example, setting "a" to "x" and then
        // clearing it in the same window gives written={} and removed=["a"].
        Set<String> changed = record.drainDirtySettings();
        Map<String, String> written = new LinkedHashMap<>();
        List<String> removed = new ArrayList<>();
        for (String key : changed) {
            record.setting(key)
                    .ifPresentOrElse(value -> written.put(key, value), () -> removed.add(key));
        }
        return new SettingChanges(written, removed);
    }

    private PlayerProfile toProfile(StoredPlayer stored) {
        // A fresh clock reading is used for each stored row that is converted.
        return new ProfileRecord(stored).toProfile(clock.getAsLong());
    }

    // --- helper types -------------------------------------------------------

    /** The raw rows read on hydration, ready to assemble into a record. */
    private record Hydration(Optional<StoredPlayer> stored, Map<String, String> settings) {}

    /** One settings flush window, split into what to write and what to delete. */
    private record SettingChanges(Map<String, String> written, List<String> removed) {}

    /** Queues the setting keys of a window that could not be written on the record again. */
    private static void requeue(ProfileRecord record, SettingChanges changes) {
        record.requeueSettings(changes.written().keySet());
        record.requeueSettings(changes.removed());
    }

    /** The loaded record plus whether it represents a first-ever join. */
    public record HydrationResult(ProfileRecord record, boolean created) {}
}
