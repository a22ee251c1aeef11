/*
 * Reads, writes and deletes rows of the warps table through plain JDBC on a Connection that the
 * caller supplies and still owns. The upsert statement is built once by the dialect, keyed on
 * name_lower, so saving a warp whose normalised name already exists replaces that row. Absent
 * optional fields are stored as SQL NULL and read back as empty Optionals, and creation time is
 * stored as epoch milliseconds.
 */
package studios.crown.allinone.module.warp.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import studios.crown.allinone.api.storage.Dialect;
import studios.crown.allinone.api.teleport.Warp;
import studios.crown.allinone.util.Text;

/** The dialect-specific persistence for warps. Synchronous; callers run it async. */
public final class WarpRepository {

    private static final String TABLE = "warps";
    /**
     * Rows come back ordered by the normalised name column.
     */
    private static final String SELECT_ALL = """
            SELECT name, name_lower, world, x, y, z, yaw, pitch, permission, category, icon,
                   hidden, created_by, created_at
              FROM warps
             ORDER BY name_lower""";
    private static final String DELETE = "DELETE FROM warps WHERE name_lower = ?";

    private final String upsertSql;

    public WarpRepository(Dialect dialect) {
        // save binds parameter 1 to the key and parameters 2 to 14 to these columns in this list's
        // order. The list and the setter indices in save must change together, or values land in
        // the wrong columns.
        this.upsertSql = dialect.upsert(TABLE, List.of("name_lower"),
                List.of("name", "world", "x", "y", "z", "yaw", "pitch", "permission", "category",
                        "icon", "hidden", "created_by", "created_at"));
    }

    public List<Warp> findAll(Connection connection) throws SQLException {
        List<Warp> warps = new ArrayList<>();
        // Try-with-resources closes the result set and the statement but leaves the connection
        // open for the caller.
        try (PreparedStatement statement = connection.prepareStatement(SELECT_ALL);
             ResultSet results = statement.executeQuery()) {
            while (results.next()) {
                warps.add(map(results));
            }
        }
        return warps;
    }

    public void save(Connection connection, Warp warp) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(upsertSql)) {
            // The key is the normalised name, while column 2 keeps the name as typed. Two names
            // that normalise the same therefore share one row.
            statement.setString(1, Text.normalise(warp.name()));
            statement.setString(2, warp.name());
            statement.setString(3, warp.worldName());
            statement.setDouble(4, warp.x());
            statement.setDouble(5, warp.y());
            statement.setDouble(6, warp.z());
            statement.setFloat(7, warp.yaw());
            statement.setFloat(8, warp.pitch());
            // Empty optionals become typed NULLs through setNullable instead of a string.
            setNullable(statement, 9, warp.permission().orElse(null));
            setNullable(statement, 10, warp.category().orElse(null));
            setNullable(statement, 11, warp.icon().orElse(null));
            statement.setBoolean(12, warp.hidden());
            setNullable(statement, 13, warp.createdBy().map(UUID::toString).orElse(null));
            // Only millisecond precision of the creation instant survives the round trip.
            statement.setLong(14, warp.createdAt().toEpochMilli());
            statement.executeUpdate();
        }
    }

    public boolean delete(Connection connection, String name) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(DELETE)) {
            statement.setString(1, Text.normalise(name));
            // Returns true only when at least one row was removed, so an unknown name gives false.
            return statement.executeUpdate() > 0;
        }
    }

    private static void setNullable(PreparedStatement statement, int index, String value) throws SQLException {
        if (value == null) {
            // setNull is given the VARCHAR type so the driver receives a typed null.
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, value);
        }
    }

    /**
     * Columns are read by name, so this does not depend on the column order in SELECT_ALL.
     */
    private static Warp map(ResultSet results) throws SQLException {
        // created_by is read first so that NULL maps to an empty Optional. A non-UUID value makes
        // UUID.fromString throw, which fails the whole findAll call.
        String createdBy = results.getString("created_by");
        return new Warp(
                results.getString("name"),
                results.getString("world"),
                results.getDouble("x"),
                results.getDouble("y"),
                results.getDouble("z"),
                results.getFloat("yaw"),
                results.getFloat("pitch"),
                Optional.ofNullable(results.getString("permission")),
                Optional.ofNullable(results.getString("category")),
                Optional.ofNullable(results.getString("icon")),
                results.getBoolean("hidden"),
                createdBy == null ? Optional.empty() : Optional.of(UUID.fromString(createdBy)),
                Instant.ofEpochMilli(results.getLong("created_at")));
    }
}
