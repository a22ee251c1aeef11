package studios.crown.allinone.api.cache;

/** An immutable snapshot of one cache's counters. */
public record CacheStats(String name, int size, long hits, long misses, long evictions) {

    /** @return hits as a percentage of lookups, or 0 when nothing has been looked up yet. */
    public double hitRatePercent() {
        // With no lookups this returns 0 instead of dividing by zero. For example, 3 hits and 1
        // miss give 75.0.
        long lookups = hits + misses;
        return lookups == 0L ? 0.0d : (hits * 100.0d) / lookups;
    }
}
