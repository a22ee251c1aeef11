package studios.crown.allinone.api.teleport;

/**
 * How a teleportation ended, so callers can message the player accordingly.
 */
public enum TeleportResult {

    /**
     * The only outcome for which isSuccess returns true.
     */
    COMPLETED,

    /** The player moved before the delay elapsed. */
    CANCELLED_MOVED,

    /** The player took damage before the delay elapsed. */
    CANCELLED_DAMAGED,

    /**
     * The player left the server before the delay elapsed.
     */
    CANCELLED_QUIT,

    /** The player asked for a second teleport and replaced the first. */
    CANCELLED_REPLACED,

    /** A plugin cancelled the teleport. */
    CANCELLED_BY_PLUGIN,

    /**
     * Refused before any delay started, so isCancellation is false.
     */
    COOLDOWN,

    WORLD_UNAVAILABLE,

    /** No safe spot was found at the destination. */
    UNSAFE_DESTINATION,

    FAILED;

    /**
     * Whether the teleportation happened.
     *
     * @return {@code true} only for {@link #COMPLETED}
     */
    public boolean isSuccess() {
        return this == COMPLETED;
    }

    /**
     * Whether the teleportation was abandoned part-way through, in any of its
     * cancelling guises.
     *
     * @return {@code true} for every {@code CANCELLED_*} outcome
     */
    public boolean isCancellation() {
        // Any new CANCELLED_* constant must be listed here as well, or isCancellation will not
        // count it.
        return this == CANCELLED_MOVED || this == CANCELLED_DAMAGED
            || this == CANCELLED_QUIT || this == CANCELLED_REPLACED
            || this == CANCELLED_BY_PLUGIN;
    }
}
