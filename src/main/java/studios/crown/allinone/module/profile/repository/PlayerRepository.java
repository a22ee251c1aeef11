package studios.crown.allinone.module.profile.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import studios.crown.allinone.api.storage.Dialect;
import studios.crown.allinone.module.profile.model.StoredPlayer;

/**
 * Persistence for the {@code players} table. Player rows are written with the dialect's upsert, so
 * saving the same row again updates it in place. Holds no state beyond the prepared upsert SQL; the
 * caller supplies the connection.
 */
public final class PlayerRepository {

    private static final String TABLE = "players";
    /**
     * bind sets uuid at index 1 and these values at 2 to 9 in this order, so these lists and bind
     * must change together.
     */
    private static final List<String> KEY_COLUMNS = List.of("uuid");
    private static final List<String> VALUE_COLUMNS = List.of(
            "username", "nickname", "nickname_norm", "first_join", "last_seen", "playtime_seconds", "afk_seconds",
            "last_world");
    /**
     * map reads each of these columns back by name.
     */
    private static final String COLUMNS =
            "uuid, username, nickname, nickname_norm, first_join, last_seen, playtime_seconds, afk_seconds, last_world";

    private static final String SELECT_BY_UUID =
            "SELECT " + COLUMNS + " FROM players WHERE uuid = ?";

    /**
     * Username is not unique. Ordering by last_seen descending with LIMIT 1 returns the most
     * recently seen row.
     */
    private static final String SELECT_BY_NAME =
            "SELECT " + COLUMNS + " FROM players WHERE username = ? ORDER BY last_seen DESC LIMIT 1";

    /**
     * There is no ORDER BY, so if several rows share a normalised nickname, which UUID comes back
     * is not defined.
     */
    private static final String SELECT_BY_NICKNAME_NORM =
            "SELECT uuid FROM players WHERE nickname_norm = ? LIMIT 1";

    private static final String UPDATE_NICKNAME =
            "UPDATE players SET nickname = ?, nickname_norm = ? WHERE uuid = ?";

    private final String upsertSql;

    public PlayerRepository(final Dialect dialect) {
        // Built once per repository and reused by save and saveAll.
        this.upsertSql = dialect.upsert(TABLE, KEY_COLUMNS, VALUE_COLUMNS);
    }

    /** Looks a player up by UUID, or empty when there is no stored row. */
    public Optional<StoredPlayer> findByUuid(final Connection connection, final UUID uuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(SELECT_BY_UUID)) {
            // UUIDs are stored in their text form, so every lookup binds uuid.toString().
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? Optional.of(map(result)) : Optional.empty();
            }
        }
    }

    /**
     * Looks a player up by username, or empty. When several rows share the name, the most recently seen
     * one wins.
     */
    public Optional<StoredPlayer> findByName(final Connection connection, final String username) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(SELECT_BY_NAME)) {
            statement.setString(1, username);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? Optional.of(map(result)) : Optional.empty();
            }
        }
    }

    /** Resolves a (normalised) nickname to the UUID that holds it, or empty when it is free. */
    public Optional<UUID> findByNicknameNorm(final Connection connection, final String nicknameNorm)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(SELECT_BY_NICKNAME_NORM)) {
            statement.setString(1, nicknameNorm);
            try (ResultSet result = statement.executeQuery()) {
                // UUID.fromString throws IllegalArgumentException if the stored text is not a
                // valid UUID.
                return result.next() ? Optional.of(UUID.fromString(result.getString("uuid"))) : Optional.empty();
            }
        }
    }

    /** Sets or clears a player's nickname, returning whether a row was updated. */
    public boolean updateNickname(
            final Connection connection, final UUID uuid, final String nickname, final String nicknameNorm)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(UPDATE_NICKNAME)) {
            // Passing null for both clears the nickname as SQL NULL.
            setNullable(statement, 1, nickname);
            setNullable(statement, 2, nicknameNorm);
            statement.setString(3, uuid.toString());
            // This only updates. It returns false when no row has that UUID and inserts nothing.
            return statement.executeUpdate() > 0;
        }
    }

    /** Persists a single player row (insert or update). */
    public void save(final Connection connection, final StoredPlayer player) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(upsertSql)) {
            bind(statement, player);
            statement.executeUpdate();
        }
    }

    /** Persists every given row in one batch and returns how many were written. */
    public int saveAll(final Connection connection, final List<StoredPlayer> players) throws SQLException {
        // Nothing is prepared or sent for an empty list.
        if (players.isEmpty()) {
            return 0;
        }
        try (PreparedStatement statement = connection.prepareStatement(upsertSql)) {
            for (final StoredPlayer player : players) {
                bind(statement, player);
                statement.addBatch();
            }
            statement.executeBatch();
            // This is the number of rows submitted, not the update counts the driver reports.
            return players.size();
        }
    }

    private static void bind(final PreparedStatement statement, final StoredPlayer player) throws SQLException {
        statement.setString(1, player.uuid().toString());
        statement.setString(2, player.username());
        setNullable(statement, 3, player.nickname());
        setNullable(statement, 4, player.nicknameNorm());
        statement.setLong(5, player.firstJoinMillis());
        statement.setLong(6, player.lastSeenMillis());
        statement.setLong(7, player.playtimeSeconds());
        statement.setLong(8, player.afkSeconds());
        setNullable(statement, 9, player.lastWorld());
    }

    private static void setNullable(final PreparedStatement statement, final int index, final String value)
            throws SQLException {
        if (value == null) {
            // Sends a typed NULL for nullable text columns.
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, value);
        }
    }

    private static StoredPlayer map(final ResultSet result) throws SQLException {
        // getLong returns 0 for a SQL NULL, so missing numeric columns map to zero.
        return new StoredPlayer(
                UUID.fromString(result.getString("uuid")),
                result.getString("username"),
                result.getString("nickname"),
                result.getString("nickname_norm"),
                result.getLong("first_join"),
                result.getLong("last_seen"),
                result.getLong("playtime_seconds"),
                result.getLong("afk_seconds"),
                result.getString("last_world"));
    }
}
