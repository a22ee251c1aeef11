package studios.crown.allinone.core.storage;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Typed view of the {@code storage:} section of {@code config.yml}.
 *
 * <pre>
 * storage:
 *   type: sqlite            # sqlite | mysql
 *   sqlite:
 *     file: data.db         # relative to the plugin's data folder
 *   mysql:
 *     host: localhost
 *     port: 3306
 *     database: crownstudios
 *     username: root
 *     password: ""
 *     properties: ""        # JDBC URL query, e.g. useSSL=false&amp;allowPublicKeyRetrieval=true
 *   pool:                   # MySQL only; SQLite always uses a single connection
 *     maximum-pool-size: 10
 *     minimum-idle: 2
 *     connection-timeout-seconds: 30
 *     idle-timeout-seconds: 600
 *     max-lifetime-seconds: 1800
 * </pre>
 *
 * @param type              storage type as configured ({@code sqlite} or {@code mysql}); any
 *                          other value is kept so the provider can report it
 * @param sqliteFile        SQLite database file, relative to the data folder
 * @param host              MySQL host name
 * @param port              MySQL port
 * @param database          MySQL database (schema) name
 * @param username          MySQL user
 * @param password          MySQL password
 * @param properties        extra JDBC URL parameters, without the leading {@code ?}; blank for none
 * @param maxPoolSize       largest number of pooled connections
 * @param minimumIdle       idle connections the pool tries to keep
 * @param connectionTimeout how long a borrower waits for a connection, in milliseconds
 * @param idleTimeout       how long an idle connection is kept, in milliseconds
 * @param maxLifetime       longest life of a pooled connection, in milliseconds
 */
public record StorageSettings(
        String type,
        String sqliteFile,
        String host,
        int port,
        String database,
        String username,
        String password,
        String properties,
        int maxPoolSize,
        int minimumIdle,
        long connectionTimeout,
        long idleTimeout,
        long maxLifetime) {

    private static final String SQLITE = "sqlite";
    private static final String MYSQL = "mysql";

    /** Reads the {@code storage:} section; every missing key falls back to the default above. */
    public static StorageSettings from(FileConfiguration config) {
        return new StorageSettings(
                config.getString("storage.type", SQLITE),
                config.getString("storage.sqlite.file", "data.db"),
                config.getString("storage.mysql.host", "localhost"),
                config.getInt("storage.mysql.port", 3306),
                config.getString("storage.mysql.database", "crownstudios"),
                config.getString("storage.mysql.username", "root"),
                config.getString("storage.mysql.password", ""),
                config.getString("storage.mysql.properties", ""),
                config.getInt("storage.pool.maximum-pool-size", 10),
                config.getInt("storage.pool.minimum-idle", 2),
                config.getLong("storage.pool.connection-timeout-seconds", 30) * 1000L,
                config.getLong("storage.pool.idle-timeout-seconds", 600) * 1000L,
                config.getLong("storage.pool.max-lifetime-seconds", 1800) * 1000L);
    }

    public boolean isSqlite() {
        return SQLITE.equals(type);
    }

    public boolean isMySql() {
        return MYSQL.equals(type);
    }
}
