package studios.crown.allinone.api.module;

/**
 * A unit of plugin functionality: a feature group such as nicknames, crates or the economy.
 *
 * <p>The module loader discovers the available modules, activates the configured subset in
 * dependency order and drives this lifecycle. The states it records are listed in
 * {@link ModuleState}.
 *
 * <p>A module is given a {@link ModuleContext} during {@link #onLoad} and {@link #onEnable}.
 */
public interface Module {

    /** Static identity and dependency metadata. Must be cheap and side-effect free. */
    ModuleDescriptor descriptor();

    /**
     * Reads configuration, prepares state and registers services. Listeners, commands and tasks must
     * NOT be activated here — that is {@link #onEnable}'s job.
     */
    default void onLoad(ModuleContext context) throws Exception {}

    /**
     * Activates the module: registers listeners, commands, event handlers and scheduled tasks through
     * {@code context}.
     */
    void onEnable(ModuleContext context) throws Exception;

    /** Runs when the module is disabled. */
    default void onDisable(ModuleContext context) {}

    /** Runs on a config reload for an already enabled module. */
    default void onReload(ModuleContext context) {}
}
