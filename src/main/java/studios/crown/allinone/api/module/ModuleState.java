package studios.crown.allinone.api.module;

/** Lifecycle state of a module as recorded by the loader. */
public enum ModuleState {
    /** Discovered but not yet evaluated. */
    REGISTERED,
    /** Disabled in config; never enabled. Not an error. */
    DISABLED_BY_CONFIG,
    /** Loaded but not enabled yet. */
    LOADED,
    /** Running. */
    ENABLED,
    /** Was enabled and has been shut down. */
    DISABLED,
    /** Failed during {@code onLoad} or {@code onEnable}. */
    FAILED,
    /** Skipped because a hard dependency failed or is disabled. */
    SKIPPED;

    /**
     * Only ENABLED counts. LOADED has not been activated yet.
     */
    public boolean isRunning() {
        return this == ENABLED;
    }

    /**
     * DISABLED_BY_CONFIG and DISABLED are not problems.
     */
    public boolean isProblem() {
        return this == FAILED || this == SKIPPED;
    }

}
