// Stand-in host: the Bukkit scheduler, run by the host's one main thread (ticks counted by StandinServer).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandinScheduler implements BukkitScheduler {

    private static final Logger LOG = LoggerFactory.getLogger("Scheduler");

    private final StandinServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private volatile Task running;

    StandinScheduler(StandinServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, long nextRun, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (task == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        // A delay of 0 (or less) runs on the next tick, as Bukkit does.
        Task t = new Task(plugin, task, server.getCurrentTick() + Math.max(1, delay), period <= 0 ? -1 : period);
        synchronized (tasks) {
            tasks.add(t);
        }
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of zero or less, including -1, repeats every tick here; CraftBukkit's scheduler
        // turns zero into 1 but makes any negative period a task that runs only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (tasks) {
            tasks.removeIf(t -> {
                if (t.id == taskId) {
                    t.cancelled = true;
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.removeIf(t -> {
                if (t.owner == plugin) {
                    t.cancelled = true;
                    return true;
                }
                return false;
            });
        }
    }

    /** Main thread: runs every task due at {@code tick}, earliest first. */
    void tick(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            for (Task t : tasks) {
                if (t.nextRun <= tick) {
                    due.add(t);
                }
            }
        }
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) {
                continue;
            }
            if (t.period > 0) {
                t.nextRun = tick + t.period;
            } else {
                synchronized (tasks) {
                    tasks.remove(t);
                }
            }
            running = t;
            try {
                t.runnable.run();
            } catch (Throwable e) {
                LOG.warn("Task #{} for {} generated an exception", t.id, t.owner.getName(), e);
            } finally {
                running = null;
            }
        }
    }
}
