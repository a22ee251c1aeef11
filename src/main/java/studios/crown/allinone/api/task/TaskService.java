package studios.crown.allinone.api.task;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/** Routes work to the right executor so modules never schedule by hand. */
public interface TaskService {

    /** Runs {@code work} on the async executor. */
    <T> CompletableFuture<T> supplyAsync(Supplier<T> work);

    /** Async executor, discarding the result. */
    CompletableFuture<Void> runAsync(Runnable work);

    /** Runs {@code work} on the main thread. */
    CompletableFuture<Void> runSync(Runnable work);

    <T> CompletableFuture<T> supplySync(Supplier<T> work);

    /** Repeating task on the main thread. */
    TaskHandle repeatSync(Duration initialDelay, Duration period, Runnable work);

    /** Repeating task on the async executor. */
    TaskHandle repeatAsync(Duration initialDelay, Duration period, Runnable work);

    /** One-shot task on the main thread after {@code delay}. */
    TaskHandle laterSync(Duration delay, Runnable work);

    /**
     * For chaining futures off the main thread, e.g. thenApplyAsync(fn, asyncExecutor()).
     */
    Executor asyncExecutor();

    /**
     * Bukkit world and player state may only be touched on the main thread, so hop through here.
     */
    Executor mainExecutor();

    /**
     * Lets callers run work inline instead of queueing it when they are already on the main
     * thread.
     */
    boolean isMainThread();
}
