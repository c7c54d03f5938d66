/*
 * Completion listener that posts a SuccessRunnable to the executor for each finished task,
 * whatever its outcome, unless the listener is null. The runnable then calls onTaskComplete under
 * this same lock.
 */
package tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * A Task {@link OnCompleteListener} that hands the completed task to its
 * {@link TaskCompleteListener} on the executor.
 */
public final class SuccessListener<TResult> implements OnCompleteListener<TResult>{
    /**
     * Shared with SuccessRunnable, which takes the same lock before calling the listener.
     */
    public final Object lock = new Object();
    public final Executor executor;

    @Nullable
    @GuardedBy("lock")
    public TaskCompleteListener<TResult> listener;

    public SuccessListener(Executor executor, TaskCompleteListener<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // The lock covers only the null check and is released before the runnable is posted.
        synchronized (this.lock) {
            if (this.listener == null) {
                return;
            }
        }
        this.executor.execute(new SuccessRunnable(this, task));
    }

}
