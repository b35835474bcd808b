// Stand-in for the Bukkit API: the scheduler, on real time at 20 ticks a second. Sync tasks run on
// the server's main thread, async tasks on a second thread.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BukkitScheduler {
    private static final long MILLIS_PER_TICK = 50L;

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ScheduledExecutorService async = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Async task thread"));
    private final List<Runnable> repeatingSync = new CopyOnWriteArrayList<>();
    private final List<Runnable> repeatingAsync = new CopyOnWriteArrayList<>();

    /** Runs the task after delay ticks, then every period ticks when period is above 0. */
    public void schedule(Runnable task, boolean onAsyncThread, long delay, long period) {
        ScheduledExecutorService executor = onAsyncThread ? async : main;
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Logger.getLogger("Server").log(Level.WARNING, "Task " + task.getClass().getName() + " threw", t);
            }
        };
        if (period > 0) {
            (onAsyncThread ? repeatingAsync : repeatingSync).add(guarded);
            executor.scheduleAtFixedRate(guarded, delay * MILLIS_PER_TICK, period * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
        } else {
            executor.schedule(guarded, delay * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the call on the main thread and waits for it. */
    public <T> T callSync(Callable<T> call) {
        try {
            return main.submit(call).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Runs every repeating task once now, each on its own thread, and waits for them. */
    public void fireRepeatingTasks() {
        for (Runnable task : repeatingSync) {
            callSync(() -> {
                task.run();
                return null;
            });
        }
        for (Runnable task : repeatingAsync) {
            try {
                async.submit(task).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }
}
