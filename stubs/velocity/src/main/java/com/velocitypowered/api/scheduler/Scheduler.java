// Stand-in for the Velocity API: the proxy's scheduler, on real time.
package com.velocitypowered.api.scheduler;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Scheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Velocity task thread"));
    private final List<ScheduledTask> tasks = new CopyOnWriteArrayList<>();

    /**
     * The plugin argument is ignored here; Velocity rejects an object that is not a registered
     * plugin.
     */
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder(task);
    }

    public List<ScheduledTask> getTasks() {
        return tasks;
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    public class TaskBuilder {
        private final Runnable task;
        private Duration repeat = Duration.ZERO;

        TaskBuilder(Runnable task) {
            this.task = task;
        }

        public TaskBuilder repeat(Duration interval) {
            this.repeat = interval;
            return this;
        }

        public ScheduledTask schedule() {
            ScheduledTask scheduled = repeat.isZero()
                    ? new ScheduledTask(executor.schedule(task, 0, TimeUnit.MILLISECONDS), task)
                    : new ScheduledTask(executor.scheduleAtFixedRate(task, repeat.toMillis(), repeat.toMillis(), TimeUnit.MILLISECONDS), task);
            tasks.add(scheduled);
            return scheduled;
        }
    }
}
