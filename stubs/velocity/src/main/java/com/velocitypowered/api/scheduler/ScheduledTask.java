// Stand-in for the Velocity API: a task the proxy's scheduler runs again and again.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.ScheduledFuture;

public class ScheduledTask {
    private final ScheduledFuture<?> future;
    private final Runnable task;

    public ScheduledTask(ScheduledFuture<?> future, Runnable task) {
        this.future = future;
        this.task = task;
    }

    public void cancel() {
        future.cancel(false);
    }

    /** The task itself, so that it can be fired at once. */
    public Runnable getTask() {
        return task;
    }
}
