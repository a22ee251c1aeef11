/*
 * Reads, writes and deletes one stored return point per player, keyed by the player's UUID as a
 * string. find maps a row back into a StoredReturn, save writes or replaces it through an upsert
 * built by the storage dialect, and delete removes it. Each method takes a Connection from the
 * caller and closes only its own statement and result set, so the connection's lifetime and any
 * transaction stay with the caller.
 */
package studios.crown.allinone.module.back.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import studios.crown.allinone.api.storage.Dialect;
import studios.crown.allinone.module.back.model.StoredReturn;

/**
 * SQL for the persisted death-location slot. One row per player; a new death overwrites
 * the old one.
 */
public final class BackRepository {

    /**
     * Only the upsert uses this constant; SELECT and DELETE spell the table name out, so renaming
     * the table means changing all three.
     */
    private static final String TABLE = "back_locations";

    private static final String SELECT = "SELECT uuid, world, x, y, z, yaw, pitch, reason, created_at"
        + " FROM back_locations WHERE uuid = ?";

    private static final String DELETE = "DELETE FROM back_locations WHERE uuid = ?";

    private final String upsertSql;

    public BackRepository(final Dialect dialect) {
        // The upsert is keyed on uuid, so a second save for the same player replaces that player's
        // row instead of adding another.
        this.upsertSql = dialect.upsert(TABLE, List.of("uuid"),
            List.of("world", "x", "y", "z", "yaw", "pitch", "reason", "created_at"));
    }

    public Optional<StoredReturn> find(final Connection connection, final UUID playerId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(SELECT)) {
            statement.setString(1, playerId.toString());
            try (ResultSet results = statement.executeQuery()) {
                // A player with no row gives an empty Optional rather than an exception.
                if (!results.next()) return Optional.empty();
                // The player id comes from the argument, not from the uuid column, which is
                // selected but never read.
                return Optional.of(new StoredReturn(
                    playerId,
                    results.getString("world"),
                    results.getDouble("x"),
                    results.getDouble("y"),
                    results.getDouble("z"),
                    results.getFloat("yaw"),
                    results.getFloat("pitch"),
                    results.getString("reason"),
                    results.getLong("created_at")
                ));
            }
        }
    }

    public void save(final Connection connection, final StoredReturn stored) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(this.upsertSql)) {
            // save binds uuid first and then the eight columns in the order listed to the dialect,
            // so the generated statement must take its placeholders in that same order.
            statement.setString(1, stored.playerId().toString());
            statement.setString(2, stored.worldName());
            statement.setDouble(3, stored.x());
            statement.setDouble(4, stored.y());
            statement.setDouble(5, stored.z());
            statement.setFloat(6, stored.yaw());
            statement.setFloat(7, stored.pitch());
            statement.setString(8, stored.reason());
            statement.setLong(9, stored.createdAt());
            statement.executeUpdate();
        }
    }

    public void delete(final Connection connection, final UUID playerId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(DELETE)) {
            statement.setString(1, playerId.toString());
            // Deleting a player who has no row is not an error; the update count is ignored.
            statement.executeUpdate();
        }
    }

}
