package studios.crown.allinone.api.help;

/**
 * Lets a module contribute its own command and permission documentation.
 */
public interface HelpRegistrar {

    /** Adds one line to the module's overview. */
    void summary(String summary);

    /** Documents one command exactly as players type it. */
    void usage(String usage, String description);

    /** Documents every permission whose node begins with this prefix. */
    void permissionPrefix(String prefix);
}
