/*
 * Completes the owner's completion source with the result of the owner's continuation applied to
 * the finished task. A cancelled task cancels the source without calling the continuation. A
 * thrown exception becomes the source's failure, and otherwise the returned value becomes its
 * result.
 */
package tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

/**
 * A {@link Runnable} that runs the {@link ExecutorListener}'s continuation on the completed task
 * and puts its result into the listener's completion source.
 */
public final class ContinuationRunnable implements Runnable {
    public final ExecutorListener owner;
    public final Task task;

    public ContinuationRunnable(ExecutorListener owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        if (this.task.isCanceled()) {
            this.owner.completionSource.setCanceled();
            return;
        }
        Object result;
        try {
            result = this.owner.continuation.then(this.task);
        } catch (RuntimeExecutionException e) {
            // A RuntimeExecutionException is unwrapped to its cause when that cause is an
            // Exception; otherwise the wrapper itself is reported.
            if (e.getCause() instanceof Exception) {
                this.owner.completionSource.setException((Exception) e.getCause());
            } else {
                this.owner.completionSource.setException(e);
            }
            return;
        } catch (Exception e) {
            this.owner.completionSource.setException(e);
            return;
        }
        this.owner.completionSource.setResult(result);
    }
}
