/*
 * Wraps a shared TaskServiceImpl so that one module's scheduled work can be cancelled as a group.
 * One-shot futures, executors and the main-thread check pass straight through and are not tracked.
 * Only handles from repeatSync, repeatAsync and laterSync are recorded, via track. cancelAll
 * cancels whatever is still active and empties the list, so tasks scheduled afterwards form a new
 * group.
 */
package studios.crown.allinone.core.task;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import studios.crown.allinone.api.task.TaskHandle;
import studios.crown.allinone.api.task.TaskService;

/**
 * A per-module {@link TaskService} view that tracks every scheduled task it starts so they can all
 * be cancelled together.
 */
public final class ModuleTaskService implements TaskService {

    private final TaskServiceImpl delegate;
    /**
     * Copy-on-write lets track add handles from any thread while cancelAll iterates over a stable
     * snapshot.
     */
    private final List<TaskHandle> handles = new CopyOnWriteArrayList<>();

    public ModuleTaskService(TaskServiceImpl delegate) {
        this.delegate = delegate;
    }

    /**
     * Future-based calls return no handle, so cancelAll cannot stop this work.
     */
    @Override
    public <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) { return delegate.supplyAsync(supplier); }

    @Override
    public CompletableFuture<Void> runAsync(Runnable runnable) { return delegate.runAsync(runnable); }

    @Override
    public CompletableFuture<Void> runSync(Runnable runnable) { return delegate.runSync(runnable); }

    @Override
    public <T> CompletableFuture<T> supplySync(Supplier<T> supplier) { return delegate.supplySync(supplier); }

    @Override
    public TaskHandle repeatSync(Duration initialDelay, Duration period, Runnable runnable) {
        return track(delegate.repeatSync(initialDelay, period, runnable));
    }

    @Override
    public TaskHandle repeatAsync(Duration initialDelay, Duration period, Runnable runnable) {
        return track(delegate.repeatAsync(initialDelay, period, runnable));
    }

    @Override
    public TaskHandle laterSync(Duration delay, Runnable runnable) {
        return track(delegate.laterSync(delay, runnable));
    }

    @Override
    public Executor asyncExecutor() { return delegate.asyncExecutor(); }

    @Override
    public Executor mainExecutor() { return delegate.mainExecutor(); }

    @Override
    public boolean isMainThread() { return delegate.isMainThread(); }

    /** Cancels every tracked task that is still active. Returns how many were cancelled. */
    public int cancelAll() {
        int cancelled = 0;
        for (TaskHandle handle : handles) {
            // Handles already cancelled elsewhere are skipped and not counted. For example, three
            // tracked handles with one cancelled earlier return 2.
            if (!handle.isCancelled()) {
                handle.cancel();
                cancelled++;
            }
        }
        // Every handle is dropped whether or not it was cancelled, so an immediate second call
        // returns 0.
        handles.clear();
        return cancelled;
    }

    private TaskHandle track(TaskHandle handle) {
        handles.add(handle);
        return handle;
    }
}
