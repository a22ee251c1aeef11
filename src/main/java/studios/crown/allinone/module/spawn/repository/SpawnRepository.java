/*
 * Reads, upserts and deletes rows of the spawns table over a Connection that the caller supplies,
 * and maps each row to a StoredSpawn. The upsert statement is built once from the Dialect with
 * spawn_key as the key column, so saving an existing key overwrites its world, coordinates,
 * rotation and timestamp. The methods never close the connection and let SQLException reach the
 * caller.
 */
package studios.crown.allinone.module.spawn.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import studios.crown.allinone.api.storage.Dialect;
import studios.crown.allinone.module.spawn.model.StoredSpawn;

/** Plain JDBC persistence for named spawn points. */
public final class SpawnRepository {

    private static final String TABLE = "spawns";

    private static final String SELECT_ALL =
            "SELECT spawn_key, world, x, y, z, yaw, pitch, updated_at FROM " + TABLE;
    private static final String DELETE =
            "DELETE FROM " + TABLE + " WHERE spawn_key = ?";

    private final String upsertSql;

    public SpawnRepository(Dialect dialect) {
        // save binds parameter 1 to the key and 2 to 8 to these value columns in this order, so
        // reordering this list means changing the setter indices in save as well.
        this.upsertSql = dialect.upsert(
                TABLE,
                List.of("spawn_key"),
                List.of("world", "x", "y", "z", "yaw", "pitch", "updated_at"));
    }

    /**
     * An empty table gives an empty list, not null. The statement and result set are closed by
     * try-with-resources even if mapping a row throws.
     */
    public List<StoredSpawn> findAll(Connection connection) throws SQLException {
        List<StoredSpawn> spawns = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(SELECT_ALL);
             ResultSet results = statement.executeQuery()) {
            while (results.next()) {
                spawns.add(new StoredSpawn(
                        results.getString("spawn_key"),
                        results.getString("world"),
                        results.getDouble("x"),
                        results.getDouble("y"),
                        results.getDouble("z"),
                        results.getFloat("yaw"),
                        results.getFloat("pitch"),
                        results.getLong("updated_at")));
            }
        }
        return spawns;
    }

    public void save(Connection connection, StoredSpawn spawn) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(upsertSql)) {
            statement.setString(1, spawn.key());
            statement.setString(2, spawn.worldName());
            statement.setDouble(3, spawn.x());
            statement.setDouble(4, spawn.y());
            statement.setDouble(5, spawn.z());
            statement.setFloat(6, spawn.yaw());
            statement.setFloat(7, spawn.pitch());
            statement.setLong(8, spawn.updatedAt());
            statement.executeUpdate();
        }
    }

    public boolean delete(Connection connection, String key) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(DELETE)) {
            statement.setString(1, key);
            // True only when at least one row matched, which lets callers tell a removed spawn
            // from an unknown key.
            return statement.executeUpdate() > 0;
        }
    }
}
