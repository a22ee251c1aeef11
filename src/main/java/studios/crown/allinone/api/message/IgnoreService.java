package studios.crown.allinone.api.message;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Tracks which players ignore which.
 */
public interface IgnoreService {

    /** Whether {@code ignorerId} ignores {@code targetId}. */
    boolean isIgnoring(UUID ignorerId, UUID targetId);

    /** The players {@code ignorerId} ignores. */
    Set<UUID> ignoredBy(UUID ignorerId);

    /**
     * Makes ignorerId ignore targetId. SELF covers both ids being equal; the other results say why
     * nothing was added.
     */
    CompletableFuture<IgnoreResult> ignore(UUID ignorerId, UUID targetId);

    /** {@code true} when there was something to remove. */
    CompletableFuture<Boolean> unignore(UUID ignorerId, UUID targetId);

    enum IgnoreResult {
        ADDED,
        ALREADY_IGNORED,
        /** Trying to ignore oneself. */
        SELF,
        LIMIT_REACHED,
        /** The target cannot be ignored. */
        EXEMPT,
        FAILED
    }
}
