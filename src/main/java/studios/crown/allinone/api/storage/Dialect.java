package studios.crown.allinone.api.storage;

import java.util.List;

/** SQL-dialect differences, resolved in one place. */
public interface Dialect {

    /** Identifier of this dialect. */
    String id();

    /** Upsert statement for {@code table}, keyed on {@code keyColumns}. */
    String upsert(String table, List<String> keyColumns, List<String> valueColumns);

    /** Insert statement that is a no-op when the row exists. */
    String insertIgnore(String table, List<String> columns);

    /** DDL that records schema versions. */
    String schemaVersionDdl();

    /** Statement used to initialise a pooled connection. */
    String connectionInitSql();
}
