package studios.crown.allinone.core.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.slf4j.Logger;

import studios.crown.allinone.api.storage.Dialect;

/**
 * Brings a database to the latest schema this build ships.
 *
 * <p>Scripts are class-path resources {@code db/migration/<dialect id>/V<n>.sql} for
 * {@code n = 1, 2, ...}; the first absent number ends the series, and the highest present one is
 * the build's latest version. A script's first line is {@code -- <description>}, and each of its
 * statements ends with a {@code ;} at the end of a line.
 *
 * <p>Every applied script is recorded in {@code schema_version} (version, description, SHA-256 of
 * the script, time applied). Only scripts newer than the recorded version run, each in its own
 * transaction; a database recorded at a version newer than this build is refused rather than
 * touched.
 */
public final class MigrationRunner {

    private static final String ROOT = "db/migration/";
    private static final String SELECT_VERSION = "SELECT MAX(version) FROM schema_version";
    private static final String INSERT_VERSION =
            "INSERT INTO schema_version (version, description, checksum, applied_at) VALUES (?, ?, ?, ?)";

    private final Dialect dialect;
    private final ClassLoader classLoader;
    private final Logger logger;

    public MigrationRunner(Dialect dialect, ClassLoader classLoader, Logger logger) {
        this.dialect = dialect;
        this.classLoader = classLoader;
        this.logger = logger;
    }

    /**
     * Applies every pending script on {@code connection}.
     *
     * @return the schema version the database is at afterwards
     * @throws SQLException when a script fails (its transaction is rolled back), a script cannot
     *                      be read, or the database is newer than this build
     */
    public int migrate(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(dialect.schemaVersionDdl());
        }
        int current = recordedVersion(connection);
        List<Script> scripts = loadScripts();
        int latest = scripts.isEmpty() ? 0 : scripts.getLast().version();

        // Running an older build against a newer schema could corrupt data it does not understand.
        if (current > latest) {
            throw new SQLException("The database schema is at version " + current + " but this build only knows "
                    + "versions up to " + latest + ". It was written by a newer version of the plugin.");
        }
        if (current == latest) {
            logger.info("Database schema is up to date (version {}).", current);
            return current;
        }

        for (Script script : scripts) {
            if (script.version() > current) {
                apply(connection, script);
                current = script.version();
            }
        }
        logger.info("Database schema migrated to version {}.", current);
        return current;
    }

    /** The highest version in {@code schema_version}; 0 for a fresh database. */
    private static int recordedVersion(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet results = statement.executeQuery(SELECT_VERSION)) {
            // MAX over no rows is SQL NULL, which getInt reads as 0.
            return results.next() ? results.getInt(1) : 0;
        }
    }

    /** Runs one script and records it, all in a single transaction. */
    private void apply(Connection connection, Script script) throws SQLException {
        logger.info("Applying database migration V{}: {}", script.version(), script.description());
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            try (Statement statement = connection.createStatement()) {
                for (String sql : script.statements()) {
                    statement.execute(sql);
                }
            }
            try (PreparedStatement insert = connection.prepareStatement(INSERT_VERSION)) {
                insert.setInt(1, script.version());
                insert.setString(2, script.description());
                insert.setString(3, script.checksum());
                insert.setLong(4, System.currentTimeMillis());
                insert.executeUpdate();
            }
            connection.commit();
        } catch (SQLException e) {
            // MySQL commits DDL implicitly, so a failed script there may be partly applied; the
            // version is not recorded either way, and the message says which script to inspect.
            rollbackQuietly(connection);
            throw new SQLException("Migration V" + script.version() + " (" + script.description()
                    + ") failed: " + e.getMessage(), e.getSQLState(), e);
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    private void rollbackQuietly(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException e) {
            logger.error("Rollback of a failed migration failed", e);
        }
    }

    /** V1, V2, ... for this dialect, stopping at the first number with no resource. */
    private List<Script> loadScripts() throws SQLException {
        List<Script> scripts = new ArrayList<>();
        for (int version = 1; ; version++) {
            String path = ROOT + dialect.id() + "/V" + version + ".sql";
            String text;
            try (InputStream stream = classLoader.getResourceAsStream(path)) {
                if (stream == null) {
                    return scripts;
                }
                text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new SQLException("Could not read migration " + path, e);
            }
            scripts.add(parse(version, text));
        }
    }

    private static Script parse(int version, String text) {
        List<String> lines = text.lines().toList();
        String description = lines.getFirst().strip().substring(2).strip();

        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : lines) {
            String trimmed = line.strip();
            // Whole-line comments (the description included) and blank lines are not sent.
            if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                continue;
            }
            if (trimmed.endsWith(";")) {
                current.append(trimmed, 0, trimmed.length() - 1);
                statements.add(current.toString());
                current.setLength(0);
            } else {
                current.append(trimmed).append('\n');
            }
        }
        return new Script(version, description, sha256(text), statements);
    }

    private static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime is required to provide SHA-256.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /** One shipped script, parsed. */
    private record Script(int version, String description, String checksum, List<String> statements) {
    }
}
