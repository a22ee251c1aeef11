/*
 * Stores per-player cooldown expiries in the cooldowns table, one row per player UUID (as text)
 * and cooldown key, with the expiry held as a long compared against a caller-supplied millisecond
 * time. Every method prepares its statement on the connection it is given and closes the statement
 * and result set itself, so the caller owns the connection and any transaction. Writes go through
 * a dialect-built upsert, so saving a key again replaces its expiry. load returns only unexpired
 * rows, while purge deletes exactly the rows load skips.
 */
package studios.crown.allinone.module.cooldown.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;

import studios.crown.allinone.api.storage.Dialect;

/**
 * DAO for the {@code cooldowns} table. Stateless; every call takes the connection handed in
 * by the caller.
 */
public final class CooldownRepository {

    /**
     * The strict greater-than means a row expiring exactly at nowMillis is left out here, matching
     * the less-or-equal in PURGE_SQL, so each row is either loadable or purgeable, never both.
     */
    private static final String LOAD_SQL =
            "SELECT cooldown_key, expires_at FROM cooldowns WHERE uuid = ? AND expires_at > ?";
    /**
     * No time filter here, so an expired row that has not been purged yet is still returned.
     */
    private static final String EXPIRY_SQL =
            "SELECT expires_at FROM cooldowns WHERE uuid = ? AND cooldown_key = ?";
    private static final String DELETE_SQL =
            "DELETE FROM cooldowns WHERE uuid = ? AND cooldown_key = ?";
    private static final String PURGE_SQL =
            "DELETE FROM cooldowns WHERE expires_at <= ?";

    /**
     * save binds parameters 1 to 3 as uuid, cooldown_key, expires_at, so this statement must list
     * its placeholders in the order of the two column lists given below.
     */
    private final String upsert;

    public CooldownRepository(Dialect dialect) {
        this.upsert = dialect.upsert(
                "cooldowns", List.of("uuid", "cooldown_key"), List.of("expires_at"));
    }

    /** All cooldowns of {@code playerId} still active at {@code nowMillis}, by key. */
    public Map<String, Long> load(Connection connection, UUID playerId, long nowMillis)
            throws SQLException {
        // A later row with the same cooldown_key would overwrite an earlier one in this map.
        Map<String, Long> loaded = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(LOAD_SQL)) {
            // The UUID is stored and matched as its string form in every query of this class.
            statement.setString(1, playerId.toString());
            statement.setLong(2, nowMillis);
            try (ResultSet results = statement.executeQuery()) {
                while (results.next()) {
                    loaded.put(results.getString("cooldown_key"), results.getLong("expires_at"));
                }
            }
        }
        return loaded;
    }

    /** The recorded expiry of one cooldown, expired or not. */
    public OptionalLong expiry(Connection connection, UUID playerId, String key)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(EXPIRY_SQL)) {
            statement.setString(1, playerId.toString());
            statement.setString(2, key);
            try (ResultSet results = statement.executeQuery()) {
                // Only the first row is read; no row gives an empty OptionalLong rather than an
                // exception.
                return results.next()
                        ? OptionalLong.of(results.getLong(1))
                        : OptionalLong.empty();
            }
        }
    }

    public void save(Connection connection, UUID playerId, String key, long expiresAt)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(upsert)) {
            statement.setString(1, playerId.toString());
            statement.setString(2, key);
            statement.setLong(3, expiresAt);
            // Inserts a new row or overwrites the expiry of the existing uuid and key pair.
            statement.executeUpdate();
        }
    }

    public void delete(Connection connection, UUID playerId, String key) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(DELETE_SQL)) {
            statement.setString(1, playerId.toString());
            statement.setString(2, key);
            // Deleting a key with no row affects zero rows and is not an error.
            statement.executeUpdate();
        }
    }

    /** @return number of expired rows removed. */
    public int purge(Connection connection, long nowMillis) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(PURGE_SQL)) {
            statement.setLong(1, nowMillis);
            // For example, with nowMillis 1000, rows expiring at 900 and 1000 are removed and a
            // row at 1001 stays.
            return statement.executeUpdate();
        }
    }
}
