/*
 * Progress events for a task, handed to it through attach or show.
 */
package app.loader;

public interface TaskProgressListener {
    void onTaskStart(Task task);
    void onTaskUpdate(Task task);
    void onTaskEnd(Task task);
}
