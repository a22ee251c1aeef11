/*
 * Reads, writes and removes home rows over a connection the caller owns. Each row is identified by
 * owner UUID plus a normalised name. Inserts and overwrites share one upsert statement, which the
 * storage dialect builds once in the constructor. Creation times are stored as epoch milliseconds,
 * and an absent icon is stored as SQL NULL. Rows are turned back into Home values by a single
 * mapper.
 */
package studios.crown.allinone.module.home.repository;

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
import studios.crown.allinone.api.teleport.Home;
import studios.crown.allinone.util.Text;

/**
 * SQL access to the {@code homes} table (a home is keyed by owner and lowercased name).
 */
public final class HomeRepository {

    /**
     * Only the upsert is built from this constant; the select and delete strings spell the table
     * name themselves, so a rename must change all three.
     */
    private static final String TABLE = "homes";

    private static final String SELECT_BY_OWNER =
            "SELECT owner_uuid, name, name_lower, world, x, y, z, yaw, pitch, icon, created_at\n"
                    + "  FROM homes\n"
                    + " WHERE owner_uuid = ?\n"
                    + " ORDER BY name_lower";

    private static final String DELETE = "DELETE FROM homes WHERE owner_uuid = ? AND name_lower = ?";

    private final String upsertSql;

    public HomeRepository(Dialect dialect) {
        // The key columns decide what counts as the same home. Saving a name that normalises to an
        // existing key replaces every other column, created_at included.
        this.upsertSql = dialect.upsert(
                TABLE,
                List.of("owner_uuid", "name_lower"),
                List.of("name", "world", "x", "y", "z", "yaw", "pitch", "icon", "created_at"));
    }

    /** Every home {@code owner} has set, ordered by name. */
    public List<Home> findByOwner(Connection connection, UUID owner) throws SQLException {
        List<Home> homes = new ArrayList<>();
        // Returns an empty list when the owner has no rows, never null.
        try (PreparedStatement statement = connection.prepareStatement(SELECT_BY_OWNER)) {
            statement.setString(1, owner.toString());
            try (ResultSet results = statement.executeQuery()) {
                while (results.next()) {
                    homes.add(map(results));
                }
            }
        }
        return homes;
    }

    /** Inserts the home, or replaces the existing one with the same name. */
    public void save(Connection connection, Home home) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(upsertSql)) {
            // The parameter positions assume the dialect lists the key columns first and then the
            // others in the order given to upsert: owner 1, normalised name 2, display name 3,
            // through created_at at 11.
            statement.setString(1, home.owner().toString());
            statement.setString(2, Text.normalise(home.name()));
            statement.setString(3, home.name());
            statement.setString(4, home.worldName());
            statement.setDouble(5, home.x());
            statement.setDouble(6, home.y());
            statement.setDouble(7, home.z());
            statement.setFloat(8, home.yaw());
            statement.setFloat(9, home.pitch());
            if (home.icon().isPresent()) {
                // This is the inverse of the Optional.ofNullable read in map, so an empty icon
                // survives a save and reload as empty.
                statement.setString(10, home.icon().get());
            } else {
                statement.setNull(10, Types.VARCHAR);
            }
            // Converting to epoch milliseconds drops sub-millisecond precision, so a reloaded
            // createdAt may differ slightly from the Instant that was saved.
            statement.setLong(11, home.createdAt().toEpochMilli());
            statement.executeUpdate();
        }
    }

    /** Removes the named home; returns whether a row was actually deleted. */
    public boolean delete(Connection connection, UUID owner, String name) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(DELETE)) {
            statement.setString(1, owner.toString());
            // Uses the same normalisation as save, so a delete matches regardless of the casing
            // the caller typed, as long as the normalised keys agree.
            statement.setString(2, Text.normalise(name));
            return statement.executeUpdate() > 0;
        }
    }

    private static Home map(ResultSet results) throws SQLException {
        return new Home(
                UUID.fromString(results.getString("owner_uuid")),
                results.getString("name"),
                results.getString("world"),
                results.getDouble("x"),
                results.getDouble("y"),
                results.getDouble("z"),
                results.getFloat("yaw"),
                results.getFloat("pitch"),
                Optional.ofNullable(results.getString("icon")),
                Instant.ofEpochMilli(results.getLong("created_at")));
    }
}
