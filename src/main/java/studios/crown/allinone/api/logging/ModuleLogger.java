package studios.crown.allinone.api.logging;

/**
 * Module-scoped logging, with debug output gated behind debug mode.
 */
public interface ModuleLogger {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    /**
     * Takes the throwable in place of format arguments.
     */
    void error(String message, Throwable throwable);

    /** Logged only when debug mode is enabled. */
    void debug(String message, Object... args);

    /**
     * Whether debug mode is on, and so whether debug output is logged.
     */
    boolean isDebug();
}
