package studios.crown.allinone.module.audit.model;

/** A staff action waiting to be persisted. */
public record AuditRow(
		String actorUuid,
		String actorName,
		String action,
		String target,
		String details,
		long createdAt) {}
