// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/** A task and the tick it runs next; a period of 0 runs it once. */
public class BukkitTask {

    private final int taskId;
    private final JavaPlugin owner;
    final Runnable task;
    long nextTick;
    final long period;

    BukkitTask(int taskId, JavaPlugin owner, Runnable task, long nextTick, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public int getTaskId() { return taskId; }
    public JavaPlugin getOwner() { return owner; }
}
