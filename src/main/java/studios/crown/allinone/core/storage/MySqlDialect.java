/*
 * Produces MySQL text for the shared Dialect contract: validated upsert and insert-ignore
 * statements with one ? per column in key-then-value order, the InnoDB schema_version table, and
 * no per-connection init SQL.
 */
package studios.crown.allinone.core.storage;

import java.util.List;
import java.util.stream.Collectors;

import studios.crown.allinone.api.storage.Dialect;

/**
 * {@link Dialect} for MySQL.
 */
public final class MySqlDialect implements Dialect {

    @Override
    public String id() {
        return "mysql";
    }

    @Override
    public String upsert(String table, List<String> keyColumns, List<String> valueColumns) {
        DialectSupport.validate(table, keyColumns, valueColumns);
        // For table players, keys [uuid] and values [name] the result is INSERT INTO players
        // (uuid, name) VALUES (?, ?) ON DUPLICATE KEY UPDATE name = VALUES(name).
        List<String> all = DialectSupport.concat(keyColumns, valueColumns);

        // Only value columns are reassigned, each taking the value that the failed insert
        // attempted; key columns keep their stored values.
        String assignments = valueColumns.stream()
                .map(column -> column + " = VALUES(" + column + ")")
                .collect(Collectors.joining(", "));

        // MySQL needs no column list for the conflict target - any UNIQUE index triggers the
        // update branch.
        return "INSERT INTO " + table + " (" + String.join(", ", all) + ") VALUES ("
                + DialectSupport.placeholders(all.size()) + ") "
                + "ON DUPLICATE KEY UPDATE " + assignments;
    }

    @Override
    public String insertIgnore(String table, List<String> columns) {
        // The one list is passed as both keys and values, so it must be non-empty and every name
        // must pass the identifier check.
        DialectSupport.validate(table, columns, columns);
        return "INSERT IGNORE INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                + DialectSupport.placeholders(columns.size()) + ")";
    }

    @Override
    public String schemaVersionDdl() {
        return """
                CREATE TABLE IF NOT EXISTS schema_version (
                    version     INT          NOT NULL,
                    description VARCHAR(255) NOT NULL,
                    checksum    VARCHAR(64)  NOT NULL,
                    applied_at  BIGINT       NOT NULL,
                    PRIMARY KEY (version)
                ) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_unicode_ci""";
    }

    @Override
    public String connectionInitSql() {
        // Returning null makes the storage provider skip setting any connection init SQL.
        return null;
    }
}
