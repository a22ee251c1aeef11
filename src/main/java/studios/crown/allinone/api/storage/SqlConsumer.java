package studios.crown.allinone.api.storage;

import java.sql.SQLException;

/** A {@link java.util.function.Consumer} that may throw checked {@link SQLException}. */
@FunctionalInterface
public interface SqlConsumer<I> {
    /**
     * Lets JDBC work throw SQLException directly instead of wrapping it in an unchecked exception.
     */
    void accept(I input) throws SQLException;
}
