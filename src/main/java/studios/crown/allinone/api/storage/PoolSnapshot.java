package studios.crown.allinone.api.storage;

/** Point-in-time view of the connection pool. */
public record PoolSnapshot(int active, int idle, int waiting,
                           long totalQueries, long totalFailures, double averageMillis) {
}
