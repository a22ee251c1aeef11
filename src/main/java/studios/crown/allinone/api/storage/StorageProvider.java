package studios.crown.allinone.api.storage;

import java.sql.Connection;
import java.util.concurrent.CompletableFuture;

/**
 * Owns the connection pool and runs storage work.
 */
public interface StorageProvider {

    Dialect dialect();

    /**
     * Runs {@code work} with a pooled connection. For reads and single
     * statements that don't need atomicity.
     */
    <T> CompletableFuture<T> query(SqlFunction<Connection, T> work);

    /**
     * Like query, but for work with no result, so the future can only complete with null or
     * exceptionally.
     */
    CompletableFuture<Void> execute(SqlConsumer<Connection> work);

    /**
     * Runs {@code work} inside one transaction on one connection.
     */
    <T> CompletableFuture<T> transaction(SqlFunction<Connection, T> work);

    boolean isHealthy();

    /**
     * Counts are read at call time and may be stale as soon as it returns.
     */
    PoolSnapshot poolSnapshot();

    /** Current schema version. */
    int schemaVersion();
}
