/*
 * Writes audit rows to the audit_log table and reads them back newest first. appendAll binds every
 * AuditRow to one prepared INSERT and sends them as a single JDBC batch. recent picks one of two
 * SELECTs depending on whether an action filter is given, and turns each result row into an
 * AuditService.AuditEntry. Both methods use a Connection the caller supplies and never close it or
 * commit; they close only the statements and result sets they open themselves.
 */
package studios.crown.allinone.module.audit.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.module.audit.model.AuditRow;

/** Persistence for the audit ledger. */
public final class AuditRepository {

	private static final String INSERT =
			"""
			INSERT INTO audit_log (actor_uuid, actor_name, action, target, details, created_at)
			VALUES (?, ?, ?, ?, ?, ?)""";

	/**
	 * Keyset paging: pass the smallest id of the previous page as the bound to get the next older
	 * page. For example, with ids 1 to 10, beforeId 11 and limit 3 return 10, 9 and 8, then
	 * beforeId 8 returns 7, 6 and 5.
	 */
	private static final String RECENT =
			"""
			SELECT id, actor_uuid, actor_name, action, target, details, created_at FROM audit_log
			 WHERE id < ?
			 ORDER BY id DESC
			 LIMIT ?""";

	/**
	 * Same as RECENT plus an exact match on action, so the parameters bind in the order id,
	 * action, limit.
	 */
	private static final String RECENT_BY_ACTION =
			"""
			SELECT id, actor_uuid, actor_name, action, target, details, created_at FROM audit_log
			 WHERE id < ? AND action = ?
			 ORDER BY id DESC
			 LIMIT ?""";

	/** Insert a batch of entries as one JDBC batch. Returns how many were written. */
	public int appendAll(Connection connection, List<AuditRow> rows) throws SQLException {
		// An empty list returns before a statement is prepared, so no empty batch reaches the
		// driver.
		if (rows.isEmpty()) {
			return 0;
		}
		try (PreparedStatement statement = connection.prepareStatement(INSERT)) {
			for (AuditRow row : rows) {
				setNullable(statement, 1, row.actorUuid());
				statement.setString(2, row.actorName());
				statement.setString(3, row.action());
				setNullable(statement, 4, row.target());
				setNullable(statement, 5, row.details());
				statement.setLong(6, row.createdAt());
				statement.addBatch();
			}
			statement.executeBatch();
			// Reports the list size, not the per-statement counts that executeBatch returns; if
			// the batch fails, the SQLException propagates instead.
			return rows.size();
		}
	}

	/**
	 * Binds an SQL NULL typed as VARCHAR for a null string; appendAll uses it only for the actor
	 * UUID, target and details columns.
	 */
	private static void setNullable(PreparedStatement statement, int index, String value) throws SQLException {
		if (value == null) {
			statement.setNull(index, java.sql.Types.VARCHAR);
		} else {
			statement.setString(index, value);
		}
	}

	/** Page backwards through the ledger, optionally restricted to one action. */
	public List<AuditService.AuditEntry> recent(Connection connection, long beforeId, int limit, String action)
			throws SQLException {
		List<AuditService.AuditEntry> entries = new ArrayList<>();
		try (PreparedStatement statement = connection.prepareStatement(action == null ? RECENT : RECENT_BY_ACTION)) {
			statement.setLong(1, beforeId);
			// The limit binds at index 2 without a filter and at index 3 with one, matching the
			// placeholders of the query chosen above.
			if (action == null) {
				statement.setInt(2, limit);
			} else {
				statement.setString(2, action);
				statement.setInt(3, limit);
			}
			try (ResultSet results = statement.executeQuery()) {
				while (results.next()) {
					// A null actor_uuid becomes an empty Optional; a non-null value must parse as
					// a UUID or UUID.fromString throws.
					String actor = results.getString("actor_uuid");
					entries.add(new AuditService.AuditEntry(
							results.getLong("id"),
							actor == null ? Optional.empty() : Optional.of(UUID.fromString(actor)),
							results.getString("actor_name"),
							results.getString("action"),
							Optional.ofNullable(results.getString("target")),
							Optional.ofNullable(results.getString("details")),
							results.getLong("created_at")));
				}
			}
		}
		return entries;
	}
}
