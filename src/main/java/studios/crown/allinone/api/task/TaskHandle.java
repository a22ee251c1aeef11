package studios.crown.allinone.api.task;

/** Handle for a scheduled task. */
public interface TaskHandle {
    /**
     * Stops the scheduled task; isCancelled reports whether this handle was cancelled.
     */
    void cancel();

    boolean isCancelled();
}
