package studios.crown.allinone.core.logging;

import org.slf4j.Logger;

import studios.crown.allinone.api.logging.ModuleLogger;

/**
 * Console logger handed to each module.
 *
 * <p>Wraps an SLF4J {@link Logger} so that every line carries the module id and respects
 * runtime debug toggling. Info/warn/error always reach the console; {@link #debug} is emitted
 * (at info level) only while the module's {@link DebugChannels debug channel} is enabled.
 */
public final class PrefixedModuleLogger implements ModuleLogger {

    private final Logger delegate;
    private final DebugChannels debugChannels;
    private final String moduleId;
    private final String prefix;

    public PrefixedModuleLogger(Logger delegate, DebugChannels debugChannels, String moduleId) {
        this.delegate = delegate;
        this.debugChannels = debugChannels;
        this.moduleId = moduleId;
        this.prefix = "[" + moduleId + "] ";
    }

    @Override
    public void info(String message, Object... arguments) {
        delegate.info(prefix + message, arguments);
    }

    @Override
    public void warn(String message, Object... arguments) {
        delegate.warn(prefix + message, arguments);
    }

    @Override
    public void error(String message, Object... arguments) {
        delegate.error(prefix + message, arguments);
    }

    @Override
    public void error(String message, Throwable throwable) {
        delegate.error(prefix + message, throwable);
    }

    @Override
    public void debug(String message, Object... arguments) {
        if (isDebug()) {
            delegate.info(prefix + "[debug] " + message, arguments);
        }
    }

    @Override
    public boolean isDebug() {
        return debugChannels.isEnabled(moduleId);
    }
}
