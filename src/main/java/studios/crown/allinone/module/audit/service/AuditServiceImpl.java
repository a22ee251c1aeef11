package studios.crown.allinone.module.audit.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.LongSupplier;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.logging.ModuleLogger;
import studios.crown.allinone.api.storage.StorageProvider;
import studios.crown.allinone.module.audit.model.AuditRow;
import studios.crown.allinone.module.audit.repository.AuditRepository;

/**
 * Records staff actions without making the caller wait for the database.
 *
 * <p>An entry is added to a queue and written to the database when {@link #drain()} runs.
 *
 * <p>The queue is capped, and once it is full the loss is reported once until a batch is written
 * again, rather than once per action.
 */
public final class AuditServiceImpl implements AuditService {

	private final ConcurrentLinkedQueue<AuditRow> pending = new ConcurrentLinkedQueue<>();
	private final StorageProvider storage;
	private final AuditRepository repository;
	private final ModuleLogger logger;
	private final LongSupplier clock;
	private final int maxPending;
	private volatile boolean overflowReported;

	public AuditServiceImpl(
			StorageProvider storage,
			AuditRepository repository,
			ModuleLogger logger,
			LongSupplier clock,
			int maxPending) {
		this.storage = storage;
		this.repository = repository;
		this.logger = logger;
		this.clock = clock;
		this.maxPending = maxPending;
	}

	@Override
	public void record(UUID actorId, String actorName, String action, String target, String details) {
		// When the queue is at maxPending, the new entry is dropped rather than replacing an older
		// one.
		if (pending.size() >= maxPending) {
			// Only the first dropped entry is logged; the flag is cleared by a successful drain,
			// so the next overflow after that is reported again.
			if (!overflowReported) {
				overflowReported = true;
				logger.error(
						"The audit queue is full at {} entries and staff actions are being dropped. "
								+ "The database is not accepting writes; fix it and restart to restore the audit trail.",
						maxPending);
			}
			return;
		}
		// The timestamp is taken when the action is recorded, not when the row is written.
		pending.add(new AuditRow(
				actorId == null ? null : actorId.toString(), actorName, action, target, details, clock.getAsLong()));
	}

	@Override
	public CompletableFuture<List<AuditEntry>> recent(int limit, long beforeId, Optional<String> action) {
		// The page size is limited to 1..200, e.g. 0 becomes 1 and 500 becomes 200.
		int bounded = Math.clamp(limit, 1, 200);
		return storage.query(connection -> repository.recent(connection, beforeId, bounded, action.orElse(null)));
	}

	/** Writes everything queued so far. Completes once the batch is in the database or has been given up. */
	public CompletableFuture<Integer> drain() {
		List<AuditRow> batch = new ArrayList<>();
		AuditRow row;
		// Rows are taken until poll returns null, so rows added during the loop may join this
		// batch or wait for the next drain.
		while ((row = pending.poll()) != null) {
			batch.add(row);
		}
		if (batch.isEmpty()) {
			return CompletableFuture.completedFuture(0);
		}
		// The whole batch is written in one transaction. On failure the rows are not queued again,
		// and the future completes with 0 rather than with the error.
		return storage.transaction(connection -> repository.appendAll(connection, batch))
				.thenApply(written -> {
					overflowReported = false;
					return written;
				})
				.exceptionally(error -> {
					logger.error("Could not write " + batch.size() + " audit entr(ies); they have been lost", error);
					return 0;
				});
	}

	/** How many entries are waiting to be written. */
	public int queueDepth() {
		return pending.size();
	}
}
