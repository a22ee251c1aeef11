package studios.crown.allinone.api.storage;

/**
 * Unchecked failure of the storage layer: a connection that cannot be made, a query or
 * transaction that failed, or a schema the plugin cannot work with.
 *
 * <p>Unchecked so it can cross the {@code CompletableFuture} boundaries of the storage provider;
 * the underlying {@link java.sql.SQLException}, when there is one, is kept as the cause.
 */
public class StorageException extends RuntimeException {

    /** Needed because RuntimeException is Serializable. */
    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
