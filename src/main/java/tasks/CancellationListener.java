/*
 * Completion listener that acts only when the task was cancelled: it then posts a
 * CancellationRunnable to the executor, which calls the OnCanceledListener while holding the
 * shared lock. The listener is checked under the lock here to skip posting when there is none. The
 * runnable checks again because the public field can change before it runs.
 */
package tasks;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * A Task {@link OnCompleteListener} that fires the {@link OnCanceledListener}
 * on the executor when the task was cancelled.
 */
 public final class CancellationListener<TResult> implements OnCompleteListener<TResult> {
    /**
     * Shared with CancellationRunnable, which takes the same lock before calling the listener.
     */
    public final Object lock = new Object();
    public final Executor executor;

    @Nullable
    @GuardedBy("lock")
    public OnCanceledListener listener;

    @Override
    public final void onComplete(Task<TResult> task) {
        // Successful and failed tasks are ignored.
        if (task.isCanceled()) {
            synchronized (this.lock) {
                if (this.listener == null) {
                    return;
                }
            }
            // The lock is released before posting, so the executor never runs while it is held
            // here.
            this.executor.execute(new CancellationRunnable(this));
        }
    }

    public CancellationListener(Executor executor, OnCanceledListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

}
