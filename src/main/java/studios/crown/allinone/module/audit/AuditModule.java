/*
 * Creates the audit service in onLoad with a configured cap on pending entries and publishes it as
 * AuditService. onEnable drains pending entries on an async timer, and onDisable drains once more
 * and blocks until that write finishes. drain returns a future giving the number of entries
 * written.
 */
package studios.crown.allinone.module.audit;

import java.time.Duration;
import java.util.Set;

import studios.crown.allinone.api.audit.AuditService;
import studios.crown.allinone.api.module.ModuleContext;
import studios.crown.allinone.api.module.ModuleDescriptor;
import studios.crown.allinone.module.audit.repository.AuditRepository;
import studios.crown.allinone.module.audit.service.AuditServiceImpl;

public final class AuditModule implements studios.crown.allinone.api.module.Module {

    private static final Duration DEFAULT_FLUSH_INTERVAL = Duration.ofSeconds(10);
    private static final int DEFAULT_MAX_PENDING = 5000;

    private AuditServiceImpl service;

    @Override
    public ModuleDescriptor descriptor() {
        return new ModuleDescriptor("audit", "Audit Log", Set.of(), Set.of(), true);
    }

    @Override
    public void onLoad(ModuleContext context) {
        // Defaults to 5000 pending entries, with bounds 100 and 1,000,000 passed to getInt.
        int maxPending = context.config().getInt("max-pending-entries", DEFAULT_MAX_PENDING, 100, 1_000_000);
        this.service = new AuditServiceImpl(context.storage(), new AuditRepository(), context.logger(),
                System::currentTimeMillis, maxPending);
        context.services().register(AuditService.class, service);
    }

    @Override
    public void onEnable(ModuleContext context) {
        Duration interval = context.config().getSeconds("flush-interval-seconds", DEFAULT_FLUSH_INTERVAL);
        // Runs off the main thread, with the first drain one full interval after enable.
        context.tasks().repeatAsync(interval, interval, this::drainQuietly);
        context.logger().info("Auditing administrative actions; flushing every {}s.", interval.toSeconds());
    }

    @Override
    public void onDisable(ModuleContext context) {
        // Wait for pending entries to be written before shutting down.
        if (service == null) {
            // The service is null if onLoad never ran, so there is nothing to drain.
            return;
        }
        // join blocks shutdown until the write completes; a failed write surfaces here as an
        // unchecked exception.
        int written = service.drain().join();
        if (written > 0) {
            context.logger().info("Wrote {} pending audit entr(ies) on shutdown.", written);
        }
    }

    private void drainQuietly() {
        // The returned future is discarded, so timer drains neither wait for the write nor report
        // failures here.
        service.drain();
    }
}
