/*
 * Reads and writes each player's settings in player_settings, one row per player UUID and setting
 * key. Every method prepares its statement on the caller's connection and closes it before
 * returning, so transactions and connection lifetime stay with the caller. The upsert SQL comes
 * from the dialect once, in the constructor, and is shared by save and applyChanges. applyChanges
 * sends a whole set of edits as at most two batches: upserts for changed keys first, then deletes
 * for removed keys.
 */
package studios.crown.allinone.module.profile.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import studios.crown.allinone.api.storage.Dialect;

/**
 * Persistence for the {@code player_settings} table — each player's synced preferences as string
 * key/value rows. Holds no state beyond the prepared upsert SQL; the caller supplies the connection.
 */
public final class PlayerSettingsRepository {

    private static final String TABLE = "player_settings";
    private static final String SELECT_ALL =
            "SELECT setting_key, value FROM " + TABLE + " WHERE uuid = ?";
    private static final String SELECT_ONE =
            "SELECT value FROM " + TABLE + " WHERE uuid = ? AND setting_key = ?";
    private static final String DELETE_ONE =
            "DELETE FROM " + TABLE + " WHERE uuid = ? AND setting_key = ?";

    private final String upsertSql;

    public PlayerSettingsRepository(final Dialect dialect) {
        // The row key is the pair (uuid, setting_key) and value is the only updated column; save
        // and applyChanges bind uuid, key and value as parameters 1, 2 and 3.
        this.upsertSql = dialect.upsert(TABLE, List.of("uuid", "setting_key"), List.of("value"));
    }

    /** Every synced setting the player has, keyed by setting key. Empty when they have none stored. */
    public Map<String, String> findAll(final Connection connection, final UUID uuid) throws SQLException {
        // Rows go in as the query returns them; a stored NULL value becomes a null map entry
        // rather than a missing key.
        final Map<String, String> settings = new LinkedHashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(SELECT_ALL)) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    settings.put(result.getString("setting_key"), result.getString("value"));
                }
            }
        }
        return settings;
    }

    /** One synced setting's raw value, or empty when unset or stored as {@code NULL}. */
    public Optional<String> find(final Connection connection, final UUID uuid, final String settingKey)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(SELECT_ONE)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, settingKey);
            try (ResultSet result = statement.executeQuery()) {
                // Both a missing row and a row whose value is NULL yield empty, so callers cannot
                // tell them apart.
                return result.next() ? Optional.ofNullable(result.getString("value")) : Optional.empty();
            }
        }
    }

    /** Upserts one setting value. */
    public void save(final Connection connection, final UUID uuid, final String settingKey, final String value)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(upsertSql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, settingKey);
            // A null value is passed straight to setString here; setNullable is not used for this
            // column.
            statement.setString(3, value);
            statement.executeUpdate();
        }
    }

    /** Deletes one synced setting. */
    public void delete(final Connection connection, final UUID uuid, final String settingKey)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(DELETE_ONE)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, settingKey);
            statement.executeUpdate();
        }
    }

    /** Upserts {@code changed} and deletes {@code removed}, each as one batch. */
    public void applyChanges(
            final Connection connection, final UUID uuid,
            final Map<String, String> changed, final Collection<String> removed) throws SQLException {
        // An empty map skips preparing the statement, so with both collections empty nothing
        // reaches the database.
        if (!changed.isEmpty()) {
            try (PreparedStatement statement = connection.prepareStatement(upsertSql)) {
                for (final Map.Entry<String, String> entry : changed.entrySet()) {
                    statement.setString(1, uuid.toString());
                    statement.setString(2, entry.getKey());
                    statement.setString(3, entry.getValue());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        }
        // Deletes run after the upserts, so a key present in both changed and removed ends up
        // deleted.
        if (!removed.isEmpty()) {
            try (PreparedStatement statement = connection.prepareStatement(DELETE_ONE)) {
                for (final String key : removed) {
                    // Both parameters are set again before each addBatch, since every batch entry
                    // takes its values from the statement's current bindings.
                    statement.setString(1, uuid.toString());
                    statement.setString(2, key);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        }
    }
}
