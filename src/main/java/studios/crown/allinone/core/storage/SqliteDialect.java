package studios.crown.allinone.core.storage;

import java.util.List;
import java.util.stream.Collectors;

import studios.crown.allinone.api.storage.Dialect;

/**
 * {@link Dialect} for SQLite, using the {@code sqlite-jdbc} driver.
 */
public final class SqliteDialect implements Dialect {

    @Override
    public String id() {
        return "sqlite";
    }

    @Override
    public String upsert(String table, List<String> keyColumns, List<String> valueColumns) {
        // upsert("players", [uuid], [name]) builds INSERT INTO players (uuid, name) VALUES (?, ?)
        // ON CONFLICT(uuid) DO UPDATE SET name = excluded.name.
        DialectSupport.validate(table, keyColumns, valueColumns);
        List<String> all = DialectSupport.concat(keyColumns, valueColumns);

        // excluded.col is the value the conflicting row tried to insert; key columns are never
        // reassigned.
        String assignments = valueColumns.stream()
                .map(column -> column + " = excluded." + column)
                .collect(Collectors.joining(", "));

        // SQLite requires the ON CONFLICT columns to match a primary key or unique index,
        // otherwise the statement fails to prepare.
        return "INSERT INTO " + table + " (" + String.join(", ", all) + ") VALUES ("
                + DialectSupport.placeholders(all.size()) + ") "
                + "ON CONFLICT(" + String.join(", ", keyColumns) + ") DO UPDATE SET " + assignments;
    }

    @Override
    public String insertIgnore(String table, List<String> columns) {
        // Columns double as the value list so each name is validated and an empty list is
        // rejected.
        DialectSupport.validate(table, columns, columns);
        return "INSERT OR IGNORE INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                + DialectSupport.placeholders(columns.size()) + ")";
    }

    @Override
    public String schemaVersionDdl() {
        return """
                CREATE TABLE IF NOT EXISTS schema_version (
                    version     INTEGER NOT NULL PRIMARY KEY,
                    description TEXT    NOT NULL,
                    checksum    TEXT    NOT NULL,
                    applied_at  BIGINT  NOT NULL
                )""";
    }

    @Override
    public String connectionInitSql() {
        // Foreign keys are off by default in SQLite; enable them per connection.
        return "PRAGMA foreign_keys = ON";
    }

    /** URL query options passed to the SQLite driver. */
    public String urlParameters() {
        return "journal_mode=WAL"
                // Fewer syncs than FULL.
                + "&synchronous=NORMAL"
                // Wait up to five seconds for the write lock instead of failing instantly.
                + "&busy_timeout=5000"
                + "&foreign_keys=on";
    }
}
