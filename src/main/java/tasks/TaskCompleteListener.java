package tasks;

import com.google.android.gms.tasks.Task;

/**
 * Called with the task once it completes, whatever its outcome.
 */
public interface TaskCompleteListener<TResult> {
    void onTaskComplete(Task<TResult> task);
}
