/*
 * Reads, adds and removes rows of the ignores table, one row per pair of player and ignored
 * player, with both ids stored as UUID strings. Each method takes its Connection from the caller
 * and neither commits nor closes it, so transaction scope and connection lifetime belong to the
 * caller; only the statement and result set are closed here, through try-with-resources.
 */
package studios.crown.allinone.module.message.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Persists the ignore lists that back {@code IgnoreService}. */
public final class IgnoreRepository {

    private static final String SELECT = "SELECT ignored_uuid FROM ignores WHERE uuid = ?";
    private static final String INSERT =
            "INSERT INTO ignores (uuid, ignored_uuid, created_at) VALUES (?, ?, ?)";
    private static final String DELETE = "DELETE FROM ignores WHERE uuid = ? AND ignored_uuid = ?";

    /**
     * Builds a new mutable set from every matching row, or returns an empty set when the player
     * has no rows; an ignored_uuid value that is not a UUID string makes UUID.fromString throw.
     */
    public Set<UUID> findIgnored(Connection connection, UUID playerId) throws SQLException {
        Set<UUID> ignored = new HashSet<>();
        try (PreparedStatement statement = connection.prepareStatement(SELECT)) {
            statement.setString(1, playerId.toString());
            try (ResultSet results = statement.executeQuery()) {
                while (results.next()) {
                    ignored.add(UUID.fromString(results.getString("ignored_uuid")));
                }
            }
        }
        return ignored;
    }

    public void insert(Connection connection, UUID playerId, UUID ignoredId, long nowMillis)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(INSERT)) {
            statement.setString(1, playerId.toString());
            statement.setString(2, ignoredId.toString());
            statement.setLong(3, nowMillis);
            statement.executeUpdate();
        }
    }

    public boolean delete(Connection connection, UUID playerId, UUID ignoredId)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(DELETE)) {
            statement.setString(1, playerId.toString());
            statement.setString(2, ignoredId.toString());
            // True when at least one row was deleted, false when the pair was not stored.
            return statement.executeUpdate() > 0;
        }
    }
}
