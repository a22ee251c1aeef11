package studios.crown.allinone.api.command;

/**
 * Accepts command declarations from modules.
 */
public interface CommandRegistrar {

    /**
     * Declares a command.
     */
    void declare(CommandSpec spec);
}
