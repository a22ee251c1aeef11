/*
 * Declares named per-player cooldowns keyed by player UUID and a cooldown key. Remaining lookups
 * and start return directly, while persistent starts, clears and offline lookups return
 * CompletableFuture results that complete later. One overload also takes a Permissible viewer and
 * a root permission.
 */
package studios.crown.allinone.api.cooldown;

import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.permissions.Permissible;

/**
 * Named cooldowns per player.
 */
public interface CooldownService {
    Optional<Duration> remaining(UUID playerId, String cooldownKey);

    Optional<Duration> remaining(Permissible viewer, UUID owner,
                                 String rootPermission, String cooldownKey);

    void start(UUID playerId, String cooldownKey, Duration duration);

    CompletableFuture<Void> startPersistent(UUID playerId, String cooldownKey, Duration duration);

    CompletableFuture<Void> clear(UUID playerId, String cooldownKey);

    CompletableFuture<Optional<Duration>> remainingOffline(UUID playerId, String cooldownKey);
}
