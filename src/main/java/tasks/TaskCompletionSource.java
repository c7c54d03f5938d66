package tasks;

import com.google.android.gms.tasks.CancellationTokenSource;

/**
 * A {@link com.google.android.gms.tasks.TaskCompletionSource} whose task can also be cancelled.
 */
public class TaskCompletionSource<TResult> extends com.google.android.gms.tasks.TaskCompletionSource<TResult> {
    public final CancellationTokenSource cancellation;

    public TaskCompletionSource() {
        this(new CancellationTokenSource());
    }

    public TaskCompletionSource(CancellationTokenSource cancellation) {
        super(cancellation.getToken());
        this.cancellation = cancellation;
    }

    /**
     * Completes the task as cancelled, unless it has already completed.
     */
    public void setCanceled() {
        cancellation.cancel();
    }
}
