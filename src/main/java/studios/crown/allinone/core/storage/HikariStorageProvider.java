/*
 * Picks a SQLite or MySQL dialect from the storage settings, builds a HikariCP pool for it, and
 * runs caller work on connections borrowed from that pool inside the task service's async
 * supplier. query and execute leave autocommit on, while transaction turns it off, commits on
 * success, rolls back on an SQLException or RuntimeException and restores autocommit before the
 * connection goes back. Every run, successful or not, adds to the query count and total elapsed
 * time; only SQLExceptions add to the failure count and are rewrapped as StorageException. The
 * dialect must be set before the pool is built, because pool setup reads its id, URL parameters
 * and init SQL.
 */
package studios.crown.allinone.core.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;

import studios.crown.allinone.api.storage.Dialect;
import studios.crown.allinone.api.storage.PoolSnapshot;
import studios.crown.allinone.api.storage.SqlConsumer;
import studios.crown.allinone.api.storage.SqlFunction;
import studios.crown.allinone.api.storage.StorageException;
import studios.crown.allinone.api.storage.StorageProvider;
import studios.crown.allinone.core.task.TaskServiceImpl;

/**
 * {@link StorageProvider} backed by a HikariCP pool.
 *
 * <p>Every unit of blocking work runs on the task service's async executor.
 */
public final class HikariStorageProvider implements StorageProvider, AutoCloseable {

    private final Dialect dialect;
    private final HikariDataSource dataSource;
    private final TaskServiceImpl tasks;
    private final Logger logger;

    private final LongAdder queryCount = new LongAdder();
    private final LongAdder failureCount = new LongAdder();
    private final LongAdder totalNanos = new LongAdder();

    private volatile int schemaVersion;

    public HikariStorageProvider(StorageSettings settings, Path dataFolder, TaskServiceImpl tasks, Logger logger) {
        this.tasks = tasks;
        this.logger = logger;
        // Runs first because createDataSource reads the dialect field; an unsupported type throws
        // here, before any pool exists.
        this.dialect = createDialect(settings);
        this.dataSource = createDataSource(settings, dataFolder);
        if (settings.isSqlite()) {
            enableWriteAheadLogging();
        }
    }

    private static Dialect createDialect(StorageSettings settings) {
        if (settings.isSqlite()) {
            return new SqliteDialect();
        }
        if (settings.isMySql()) {
            return new MySqlDialect();
        }
        throw new StorageException("Unknown storage.type '" + settings.type()
                + "'. Supported values are 'sqlite' and 'mysql'.");
    }

    private HikariDataSource createDataSource(StorageSettings settings, Path dataFolder) {
        HikariConfig config = new HikariConfig();
        // The dialect id goes into the pool name, so a SQLite pool is named with the suffix
        // "-sqlite".
        config.setPoolName("Maplebrook-" + dialect.id());

        if (settings.isSqlite()) {
            Path file = dataFolder.resolve(settings.sqliteFile());
            // SQLite is a single writer; more than one connection only invites SQLITE_BUSY.
            SqliteDialect sqlite = (SqliteDialect) dialect;
            config.setJdbcUrl("jdbc:sqlite:" + file.toAbsolutePath() + "?" + sqlite.urlParameters());
            config.setDriverClassName("org.sqlite.JDBC");
            config.setMaximumPoolSize(1);
            config.setMinimumIdle(1);
        } else {
            String properties = settings.properties().isBlank() ? "" : "?" + settings.properties();
            config.setJdbcUrl("jdbc:mysql://" + settings.host() + ":" + settings.port()
                    + "/" + settings.database() + properties);
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
            config.setUsername(settings.username());
            config.setPassword(settings.password());
            // A configured size of zero or less still yields a pool of one connection.
            config.setMaximumPoolSize(Math.max(1, settings.maxPoolSize()));
            // Minimum idle is held within 0 and the effective pool size: with maxPoolSize 10, a
            // minimumIdle of 15 becomes 10 and -2 becomes 0.
            config.setMinimumIdle(Math.clamp(settings.minimumIdle(), 0, Math.max(1, settings.maxPoolSize())));
        }

        config.setConnectionTimeout(settings.connectionTimeout());
        config.setIdleTimeout(settings.idleTimeout());
        config.setMaxLifetime(settings.maxLifetime());

        String initSql = dialect.connectionInitSql();
        if (initSql != null) {
            config.setConnectionInitSql(initSql);
        }

        try {
            HikariDataSource created = new HikariDataSource(config);
            logger.info("Connected to {} storage (pool size {}).", dialect.id(), created.getMaximumPoolSize());
            return created;
        } catch (RuntimeException e) {
            throw new StorageException("Could not connect to " + dialect.id() + " storage. "
                    + "Check the storage section of config.yml and that the database is reachable.", e);
        }
    }

    private void enableWriteAheadLogging() {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement();
             ResultSet results = statement.executeQuery("PRAGMA journal_mode=WAL")) {
            // An empty result set is reported as "unknown", which then takes the warning branch.
            String mode = results.next() ? results.getString(1) : "unknown";
            if (!"wal".equalsIgnoreCase(mode)) {
                // Not fatal - rollback journaling still works - but it makes reads block on writes.
                logger.warn("SQLite journal mode is '{}' rather than WAL. Concurrent reads will block on "
                        + "writes; check that the data folder is on a local filesystem.", mode);
            } else {
                logger.info("SQLite journal mode: WAL");
            }
        } catch (SQLException e) {
            logger.error("Could not enable WAL journal mode", e);
        }
    }

    /** Record the schema version migrations left in the database, for diagnostics. */
    public void schemaVersion(int version) {
        this.schemaVersion = version;
    }

    /**
     * Borrow a connection straight from the pool. The caller must close it.
     */
    public Connection startupConnection() throws SQLException {
        // This path skips the async executor and the query counters.
        return dataSource.getConnection();
    }

    @Override
    public Dialect dialect() {
        return dialect;
    }

    @Override
    public <T> CompletableFuture<T> query(SqlFunction<Connection, T> work) {
        return tasks.supplyAsync(() -> runWithConnection(work, false));
    }

    @Override
    public CompletableFuture<Void> execute(SqlConsumer<Connection> work) {
        // The consumer is adapted into a function returning null so it shares the same counting
        // and error handling as query.
        return tasks.supplyAsync(() -> {
            runWithConnection(connection -> {
                work.accept(connection);
                return null;
            }, false);
            return null;
        });
    }

    @Override
    public <T> CompletableFuture<T> transaction(SqlFunction<Connection, T> work) {
        return tasks.supplyAsync(() -> runWithConnection(work, true));
    }

    /**
     * Borrows one connection per call and always closes it through try-with-resources, returning
     * it to the pool.
     */
    private <T> T runWithConnection(SqlFunction<Connection, T> work, boolean transactional) {
        long started = System.nanoTime();
        try (Connection connection = dataSource.getConnection()) {
            if (!transactional) {
                // Autocommit is the default; each statement commits independently.
                return work.apply(connection);
            }
            connection.setAutoCommit(false);
            try {
                T result = work.apply(connection);
                connection.commit();
                return result;
            } catch (SQLException | RuntimeException e) {
                rollbackQuietly(connection);
                // The original exception is rethrown: an SQLException reaches the outer catch and
                // is wrapped, while a RuntimeException escapes unwrapped and is not counted as a
                // failure.
                throw e;
            } finally {
                // Restore autocommit before the connection returns to the pool; otherwise the
                // next borrower inherits an open transaction and its work silently never commits.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            failureCount.increment();
            throw new StorageException((transactional ? "Transaction" : "Query") + " failed: "
                    + e.getMessage(), e);
        } finally {
            // Counted in finally, so failed runs also count and feed into the average time.
            queryCount.increment();
            totalNanos.add(System.nanoTime() - started);
        }
    }

    private void rollbackQuietly(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException e) {
            logger.error("Rollback failed; the transaction may be partially applied", e);
        }
    }

    @Override
    public boolean isHealthy() {
        return dataSource.isRunning();
    }

    @Override
    public PoolSnapshot poolSnapshot() {
        // Once the pool stops running, the connection figures are reported as zero while the
        // counters keep their totals.
        HikariPoolMXBean pool = dataSource.isRunning() ? dataSource.getHikariPoolMXBean() : null;

        long queries = queryCount.sum();
        // For example, 4 queries taking 10,000,000 ns in total give 2,500,000 ns each, which is
        // 2.5 ms; with no queries the average is 0 rather than a division by zero.
        double averageMillis = queries == 0 ? 0.0 : (totalNanos.sum() / (double) queries) / 1_000_000.0;

        return new PoolSnapshot(
                pool == null ? 0 : pool.getActiveConnections(),
                pool == null ? 0 : pool.getIdleConnections(),
                pool == null ? 0 : pool.getThreadsAwaitingConnection(),
                queries,
                failureCount.sum(),
                averageMillis);
    }

    @Override
    public int schemaVersion() {
        return schemaVersion;
    }

    @Override
    public void close() {
        // The isClosed check makes repeated close calls harmless and logs only once.
        if (!dataSource.isClosed()) {
            dataSource.close();
            logger.info("Closed {} connection pool.", dialect.id());
        }
    }
}
