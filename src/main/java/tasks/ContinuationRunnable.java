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
            ExecutorListener.getCompletionSource(this.owner).setCanceled();
            return;
        }
        Object result;
        try {
            result = ExecutorListener.getContinuation(this.owner).then(this.task);
        } catch (RuntimeExecutionException e) {
            if (e.getCause() instanceof Exception) {
                ExecutorListener.getCompletionSource(this.owner).setException((Exception) e.getCause());
            } else {
                ExecutorListener.getCompletionSource(this.owner).setException(e);
            }
            return;
        } catch (Exception e) {
            ExecutorListener.getCompletionSource(this.owner).setException(e);
            return;
        }
        ExecutorListener.getCompletionSource(this.owner).setResult(result);
    }
}
