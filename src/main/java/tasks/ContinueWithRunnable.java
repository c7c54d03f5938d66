/*
 * Applies a ContinueWithTask's continuation to the finished task and passes the outcome of the
 * task it returns to the callback's completion source. An exception thrown by the continuation
 * fails the source at once, and a RuntimeExecutionException is unwrapped to its cause when that
 * cause is an Exception. A null return fails the source with a NullPointerException. Otherwise the
 * callback listens on the main thread for the returned task's success, cancellation or failure,
 * each of which completes the source.
 */
package tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.concurrent.Executor;

/**
 * A {@link Runnable} that can be used to run a {@link Continuation}.
 */
 public final class ContinueWithRunnable implements Runnable {

     public final ContinueWithTask callback;
     public final Task task;

     public ContinueWithRunnable(ContinueWithTask callback, Task task) {
        this.callback = callback;
        this.task = task;
    }

     @Override
     public final void run() {
        Task returnedTask;
        try {
            returnedTask = (Task) this.callback.continuation.then(this.task);
        } catch (RuntimeExecutionException e) {
            // A RuntimeExecutionException wrapping an IOException fails the source with that
            // IOException; a cause that is an Error leaves the wrapper itself as the failure.
            if (e.getCause() instanceof Exception) {
                this.callback.completionSource.setException((Exception) e.getCause());
            } else {
                this.callback.completionSource.setException(e);
            }
            return;
        } catch (Exception e) {
            this.callback.completionSource.setException(e);
            return;
        }
        if (returnedTask == null) {
            this.callback.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        // The returned task's listeners run on the main thread, whatever executor ran the
        // continuation.
        Executor executor = TaskExecutors.MAIN_THREAD;
        returnedTask.addOnSuccessListener(executor, this.callback);
        returnedTask.addOnCanceledListener(executor, this.callback);
        returnedTask.addOnFailureListener(executor, this.callback);
    }
}
