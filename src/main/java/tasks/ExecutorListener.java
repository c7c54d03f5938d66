package tasks;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * A {@link OnCompleteListener} for {@link TaskCompletionSource} to use for
 * the {@link Continuation}.
 *
 * @param <TResult> The type of the incoming {@link Task}.
 * @param <TContinuationResult> The return type of {@link Continuation}.
 */
public final class ExecutorListener<TResult, TContinuationResult> implements OnCompleteListener<TResult>{
    public final Executor executor;
    public final Continuation<TResult, TContinuationResult> continuation;
    public final TaskCompletionSource<TContinuationResult> completionSource;

    public ExecutorListener(Executor executor, Continuation<TResult, TContinuationResult> continuation, TaskCompletionSource<TContinuationResult> completionSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.completionSource = completionSource;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // The continuation runs on this executor, not on the thread that completed the task. The
        // runnable gets this listener and the finished task.
        this.executor.execute(new ContinuationRunnable(this, task));
    }
}
