/*
 * Calls the FailureListener's listener with the task's exception while holding its lock, and skips
 * the call if the listener is null. requireNonNull throws a NullPointerException when the task has
 * no exception, so this must only run for failed tasks.
 */
package tasks;

import com.google.android.gms.tasks.Task;

public final class FailureRunnable implements Runnable {
    public final FailureListener callback;
    public final Task task;

     public FailureRunnable(FailureListener callback, Task task) {
         this.callback = callback;
         this.task = task;
    }

     @Override
     public final void run() {
        synchronized (this.callback.lock) {
            if (this.callback.listener != null) {
                this.callback.listener.onFailure(java.util.Objects.requireNonNull(this.task.getException()));
            }
        }
    }
}
