package studios.crown.allinone.core.task;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.slf4j.Logger;

import studios.crown.allinone.api.task.TaskHandle;
import studios.crown.allinone.api.task.TaskService;

/**
 * Platform {@link TaskService}. Async work runs on a scheduled pool of non-daemon threads sized to
 * the available processors clamped to 2..8; sync work is handed to the Bukkit scheduler. Work
 * submitted from the main thread executes inline; otherwise it is queued.
 */
public final class TaskServiceImpl implements TaskService {

    /**
     * Bukkit schedules in ticks of 50 ms, which is 20 ticks per second. Durations are converted
     * with this.
     */
    private static final long MILLIS_PER_TICK = 50L;

    private final Plugin plugin;
    private final Logger logger;
    private final ScheduledExecutorService asyncPool;
    private final Executor mainExecutor;

    /** Builds the service. A non-positive {@code poolSize} means "the available cores, clamped to 2..8". */
    public TaskServiceImpl(Plugin plugin, Logger logger, int poolSize) {
        this.plugin = plugin;
        this.logger = logger;
        // Examples: poolSize 4 gives 4 threads on any machine. Otherwise 12 cores give 8 threads
        // and 1 core gives 2.
        int threads = poolSize > 0 ? poolSize : Math.clamp(Runtime.getRuntime().availableProcessors(), 2, 8);
        this.asyncPool = new ScheduledThreadPoolExecutor(threads, namedThreadFactory());
        // The main executor follows the same rules as executeOnMain: it runs inline on the main
        // thread, queues from other threads, and drops the task when the plugin is disabled.
        this.mainExecutor = this::executeOnMain;
        logger.info("Async task pool started with {} thread(s).", threads);
    }

    private static ThreadFactory namedThreadFactory() {
        AtomicInteger counter = new AtomicInteger(1);
        return runnable -> {
            Thread thread = new Thread(runnable, "Acme-Async-" + counter.getAndIncrement());
            // Non-daemon threads keep the JVM alive until shutdown stops the pool.
            thread.setDaemon(false);
            return thread;
        };
    }

    @Override
    public <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier, asyncPool);
    }

    @Override
    public CompletableFuture<Void> runAsync(Runnable runnable) {
        return CompletableFuture.runAsync(runnable, asyncPool);
    }

    @Override
    public CompletableFuture<Void> runSync(Runnable runnable) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Failures are routed into the future instead of the scheduler. On the main thread this
        // runs inline, so the future is already complete when returned. A dropped task fails it.
        if (!executeOnMain(() -> {
            try {
                runnable.run();
                future.complete(null);
            } catch (RuntimeException | Error e) {
                future.completeExceptionally(e);
            }
        })) {
            future.completeExceptionally(
                    new IllegalStateException("The plugin is disabled; the main-thread task was dropped."));
        }
        return future;
    }

    @Override
    public <T> CompletableFuture<T> supplySync(Supplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();
        if (!executeOnMain(() -> {
            try {
                future.complete(supplier.get());
            } catch (RuntimeException | Error e) {
                future.completeExceptionally(e);
            }
        })) {
            future.completeExceptionally(
                    new IllegalStateException("The plugin is disabled; the main-thread task was dropped."));
        }
        return future;
    }

    @Override
    public TaskHandle repeatSync(Duration initialDelay, Duration period, Runnable runnable) {
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(
                plugin, guarded(runnable, "repeating sync task"), toTicks(initialDelay, 0), toTicks(period, 1));
        return new BukkitTaskHandle(task);
    }

    @Override
    public TaskHandle repeatAsync(Duration initialDelay, Duration period, Runnable runnable) {
        // scheduleAtFixedRate suppresses all later runs after one throws, hence guarded. It also
        // rejects a non-positive period, hence the 1 ms floor.
        ScheduledFuture<?> future = asyncPool.scheduleAtFixedRate(
                guarded(runnable, "repeating async task"),
                Math.max(0, initialDelay.toMillis()),
                Math.max(1, period.toMillis()),
                TimeUnit.MILLISECONDS);
        return new ScheduledFutureHandle(future);
    }

    @Override
    public TaskHandle laterSync(Duration delay, Runnable runnable) {
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, guarded(runnable, "delayed sync task"), toTicks(delay, 0));
        return new BukkitTaskHandle(task);
    }

    @Override
    public Executor asyncExecutor() {
        return asyncPool;
    }

    @Override
    public Executor mainExecutor() {
        return mainExecutor;
    }

    @Override
    public boolean isMainThread() {
        return Bukkit.isPrimaryThread();
    }

    /** Stops accepting async work and waits up to {@code timeout} for in-flight tasks to finish. */
    public void shutdown(Duration timeout) {
        asyncPool.shutdown();
        try {
            if (!asyncPool.awaitTermination(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                logger.warn("Async tasks did not finish within {}s; forcing shutdown. Some pending writes may have been lost.",
                        timeout.toSeconds());
                // shutdownNow interrupts workers and discards queued tasks.
                asyncPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller still sees it, and the pool is then
            // forced down.
            Thread.currentThread().interrupt();
            asyncPool.shutdownNow();
        }
    }

    /** Runs or queues {@code runnable} on the main thread; false when it was dropped. */
    private boolean executeOnMain(Runnable runnable) {
        // Inline execution means the runnable finishes before this method returns.
        if (Bukkit.isPrimaryThread()) { // already on the main thread: run inline
            runnable.run();
            return true;
        }
        // Bukkit refuses to schedule tasks for a disabled plugin, so the task is logged and
        // dropped instead.
        if (!plugin.isEnabled()) {
            logger.warn("Dropped a main-thread task because the plugin is disabled.");
            return false;
        }
        Bukkit.getScheduler().runTask(plugin, runnable); // queued onto the Bukkit scheduler
        return true;
    }

    /** Wraps a scheduled runnable so one exception cannot stop the schedule, and logs every failure. */
    private Runnable guarded(Runnable runnable, String description) {
        return () -> {
            try {
                runnable.run();
            } catch (RuntimeException | Error e) {
                logger.error("Uncaught exception in {}; the task will continue.", description, e);
            }
        };
    }

    private static long toTicks(Duration duration, long minimum) {
        // Integer division truncates: 149 ms gives 2 ticks and 49 ms gives 0, after which minimum
        // applies.
        return Math.max(minimum, duration.toMillis() / MILLIS_PER_TICK);
    }

    /** Handle around a Bukkit scheduler {@link BukkitTask}. */
    private record BukkitTaskHandle(BukkitTask task) implements TaskHandle {
        @Override
        public void cancel() {
            task.cancel();
        }

        @Override
        public boolean isCancelled() {
            return task.isCancelled();
        }
    }

    /** Handle around an async {@link ScheduledFuture}. */
    private record ScheduledFutureHandle(ScheduledFuture<?> future) implements TaskHandle {
        @Override
        public void cancel() {
            // Passing false lets a run already in progress finish. Only later runs are stopped.
            future.cancel(false);
        }

        @Override
        public boolean isCancelled() {
            return future.isCancelled();
        }
    }
}
