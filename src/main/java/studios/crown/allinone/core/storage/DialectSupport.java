package studios.crown.allinone.core.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Validation and assembly shared by the dialect implementations.
 */
final class DialectSupport {

    /**
     * Permitted SQL identifiers.
     *
     * <p>Table and column names cannot be bound as statement parameters, so the dialects build
     * them into the SQL string. That makes them an injection surface, so they are validated here.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Throwing as well stops instantiation through reflection.
     */
    private DialectSupport() {
        throw new AssertionError("Utility class");
    }

    static void validate(String table, List<String> keyColumns, List<String> valueColumns) {
        requireIdentifier(table, "table");
        // An empty list fails with this message; a null list fails earlier with a
        // NullPointerException.
        if (keyColumns.isEmpty()) {
            throw new IllegalArgumentException("upsert on " + table + " needs at least one key column");
        }
        if (valueColumns.isEmpty()) {
            throw new IllegalArgumentException("upsert on " + table + " needs at least one value column");
        }
        keyColumns.forEach(column -> requireIdentifier(column, "column"));
        valueColumns.forEach(column -> requireIdentifier(column, "column"));
    }

    /** Key columns first, then value columns - the order bind parameters must follow. */
    static List<String> concat(List<String> keyColumns, List<String> valueColumns) {
        List<String> all = new ArrayList<>(keyColumns.size() + valueColumns.size());
        all.addAll(keyColumns);
        all.addAll(valueColumns);
        return List.copyOf(all);
    }

    static String placeholders(int count) {
        // placeholders(3) gives "?, ?, ?"; zero gives an empty string and a negative count throws.
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static void requireIdentifier(String value, String kind) {
        // Null is rejected explicitly; player_data passes, while "my-table", schema-qualified
        // names with a dot, quotes or spaces all fail.
        if (value == null || !IDENTIFIER.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid SQL " + kind + " name: '" + value
                    + "'. Identifiers must be plain names; values always belong in bind parameters.");
        }
    }
}
