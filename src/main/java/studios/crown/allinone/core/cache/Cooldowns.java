package studios.crown.allinone.core.cache;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Expiring per-player cooldowns.
 *
 * <p>A cooldown is a key plus a player. The store is time-injected so it can be tested without
 * sleeping. State lives in plain memory.
 */
public final class Cooldowns {

    /**
     * Composite "playerId:key" mapped to an absolute expiry in clock milliseconds.
     */
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();
    private final LongSupplier clock;

    public Cooldowns(final LongSupplier clock) {
        this.clock = clock;
    }

    /** How much of the cooldown remains, or empty once it has expired. */
    public Optional<Duration> remaining(final UUID playerId, final String key) {
        final String composite = key(playerId, key);
        final Long expiry = expiries.get(composite);
        if (expiry == null) {
            return Optional.empty();
        }
        // For example, expiry 10_000 and now 7_500 leave 2_500 ms.
        final long left = expiry - clock.getAsLong();
        if (left <= 0) {
            // The two-argument remove leaves a cooldown that was restarted in the meantime in
            // place.
            expiries.remove(composite, expiry);
            return Optional.empty();
        }
        return Optional.of(Duration.ofMillis(left));
    }

    /** Starts a cooldown. A missing or non-positive duration clears any existing one instead. */
    public void start(final UUID playerId, final String key, final Duration duration) {
        if (duration == null || duration.isZero() || duration.isNegative()) {
            clear(playerId, key);
            return;
        }
        // Restarting replaces the expiry. It is not added to the time still remaining.
        expiries.put(key(playerId, key), clock.getAsLong() + duration.toMillis());
    }

    public void clear(final UUID playerId, final String key) {
        expiries.remove(key(playerId, key));
    }

    /** Drops every cooldown a player still holds, returning how many were removed. */
    public int clearAll(final UUID playerId) {
        // The colon ends the UUID, so one player's prefix cannot match another player's keys.
        final String prefix = playerId + ":";
        int removed = 0;
        // Iterates over a snapshot; entries added during the loop are left alone.
        for (final String composite : Map.copyOf(expiries).keySet()) {
            if (composite.startsWith(prefix) && expiries.remove(composite) != null) {
                removed++;
            }
        }
        return removed;
    }

    /** The number of tracked cooldowns, including ones that have expired but not been read yet. */
    public int size() {
        return expiries.size();
    }

    private static String key(final UUID playerId, final String key) {
        return playerId + ":" + key;
    }
}
