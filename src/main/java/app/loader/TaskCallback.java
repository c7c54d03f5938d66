/*
 * Answer to a scheduler request: one ready task, or onTaskDone when none.
 */
package app.loader;

public interface TaskCallback {
    void onTaskReady(TaskScheduler scheduler, Task task);

    void onTaskDone(TaskScheduler scheduler);
}
