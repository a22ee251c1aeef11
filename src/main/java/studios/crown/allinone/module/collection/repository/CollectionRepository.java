/*
 * Stores items waiting for a player in the collection_box table and lets each row be taken at most
 * once. Every method takes a caller-supplied JDBC Connection and opens and closes only its own
 * statement, so transactions and connection lifetime belong to the caller. A row counts as pending
 * while claimed_at is NULL: claim sets it, unclaim clears it, and the count, list and lookup
 * queries see only pending rows. Owner ids are stored as UUID strings and times as millisecond
 * longs.
 */
package studios.crown.allinone.module.collection.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class CollectionRepository {

    /**
     * claimed_at is not in the column list, so its value on a new row comes from the table
     * definition.
     */
    private static final String INSERT = """
            INSERT INTO collection_box (owner_uuid, item_data, data_version, reason, created_at)
            VALUES (?, ?, ?, ?, ?)""";

    private static final String COUNT = """
            SELECT COUNT(*) FROM collection_box WHERE owner_uuid = ? AND claimed_at IS NULL""";

    /**
     * ORDER BY id gives a stable order across calls, and LIMIT caps the result at the caller's
     * limit.
     */
    private static final String PENDING = """
            SELECT id, owner_uuid, item_data, data_version, reason, created_at
              FROM collection_box
             WHERE owner_uuid = ? AND claimed_at IS NULL
             ORDER BY id
             LIMIT ?""";

    /**
     * Matching on owner as well as id means a lookup for another player's row, or for an already
     * claimed row, finds nothing.
     */
    private static final String ONE = """
            SELECT id, owner_uuid, item_data, data_version, reason, created_at
              FROM collection_box
             WHERE id = ? AND owner_uuid = ? AND claimed_at IS NULL""";

    /** Claiming is owner-scoped and guarded by claimed_at IS NULL: one row, one winner. */
    private static final String CLAIM = """
            UPDATE collection_box SET claimed_at = ? WHERE id = ? AND owner_uuid = ? AND claimed_at IS NULL""";

    /** Returns a claimed row to the box when delivery fails. */
    private static final String UNCLAIM = """
            UPDATE collection_box SET claimed_at = NULL WHERE id = ?""";

    /** A stored row. The item stack itself is kept as bytes. */
    public record Row(
            long id,
            UUID ownerId,
            byte[] itemData,
            int dataVersion,
            String reason,
            long createdAt) {
    }

    /** Inserts a row and returns its id. */
    public long insert(Connection connection, UUID ownerId, byte[] itemData,
                       int dataVersion, String reason, long nowMillis) throws SQLException {
        // RETURN_GENERATED_KEYS asks the driver to report the id the database assigned to the new
        // row.
        try (PreparedStatement statement = connection.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, ownerId.toString());
            statement.setBytes(2, itemData);
            statement.setInt(3, dataVersion);
            statement.setString(4, reason);
            statement.setLong(5, nowMillis);
            statement.executeUpdate();

            try (ResultSet keys = statement.getGeneratedKeys()) {
                // A missing key is turned into an SQLException so callers never get a made-up id;
                // by then the row has been written, and whether it stays depends on the caller's
                // transaction.
                if (!keys.next()) {
                    throw new SQLException("The collection box insert returned no id");
                }
                return keys.getLong(1);
            }
        }
    }

    /**
     * Counts only unclaimed rows of this owner.
     */
    public int countPending(Connection connection, UUID ownerId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(COUNT)) {
            statement.setString(1, ownerId.toString());
            try (ResultSet results = statement.executeQuery()) {
                // COUNT(*) yields one row even when nothing matches, so the 0 fallback only covers
                // a driver that returns no row at all.
                return results.next() ? results.getInt(1) : 0;
            }
        }
    }

    /** Oldest first, at most {@code limit} rows. */
    public List<Row> pending(Connection connection, UUID ownerId, int limit) throws SQLException {
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(PENDING)) {
            statement.setString(1, ownerId.toString());
            statement.setInt(2, limit);
            try (ResultSet results = statement.executeQuery()) {
                while (results.next()) {
                    rows.add(map(results));
                }
            }
        }
        return rows;
    }

    /**
     * Empty when the id does not exist, belongs to another owner, or is already claimed.
     */
    public Optional<Row> find(Connection connection, long id, UUID ownerId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(ONE)) {
            statement.setLong(1, id);
            statement.setString(2, ownerId.toString());
            try (ResultSet results = statement.executeQuery()) {
                return results.next() ? Optional.of(map(results)) : Optional.empty();
            }
        }
    }

    /** @return true when this caller won the claim, false when another already did */
    public boolean claim(Connection connection, long id, UUID ownerId, long nowMillis) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(CLAIM)) {
            statement.setLong(1, nowMillis);
            statement.setLong(2, id);
            statement.setString(3, ownerId.toString());
            // executeUpdate returns the number of rows changed. If two callers claim id 5 at once,
            // the first sets claimed_at; the second's WHERE no longer matches, so it changes 0
            // rows and gets false.
            return statement.executeUpdate() > 0;
        }
    }

    /** Returns a claimed row to the box when its delivery could not be finished. */
    public void unclaim(Connection connection, long id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(UNCLAIM)) {
            statement.setLong(1, id);
            statement.executeUpdate();
        }
    }

    /**
     * Column names must match the SELECT lists of PENDING and ONE. UUID.fromString throws
     * IllegalArgumentException if owner_uuid does not hold a valid UUID string.
     */
    private static Row map(ResultSet results) throws SQLException {
        return new Row(
                results.getLong("id"),
                UUID.fromString(results.getString("owner_uuid")),
                results.getBytes("item_data"),
                results.getInt("data_version"),
                results.getString("reason"),
                results.getLong("created_at"));
    }
}
