package studios.crown.allinone.api.storage;

import java.sql.SQLException;

/** A {@link java.util.function.Function} that may throw checked {@link SQLException}. */
@FunctionalInterface
public interface SqlFunction<I, R> {
    /**
     * Lets JDBC work return a value while throwing SQLException directly, without wrapping.
     */
    R apply(I input) throws SQLException;
}
