package studios.crown.allinone.core.config;

/**
 * Unchecked failure to install or read one of the plugin's configuration files. The cause carries
 * the underlying I/O or lookup error.
 */
public class ConfigException extends RuntimeException {

    /** Needed because RuntimeException is Serializable. */
    private static final long serialVersionUID = 1L;

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
