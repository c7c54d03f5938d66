package tasks;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * A {@link OnSuccessListener} for the {@link TaskCompletionSource} and
 * {@link Task} to use for the {@link Continuation}.
 *
 * @param <TResult> The result type of the incoming {@link Task}.
 * @param <TContinuationResult> The result type of the {@link Task} returned by the {@link Continuation}.
 */
 public final class ContinueWithTask<TResult, TContinuationResult> implements OnSuccessListener<TContinuationResult>, OnFailureListener, OnCanceledListener, OnCompleteListener {

    public final Executor executor;
    public final Continuation<TResult, Task<TContinuationResult>> continuation;
    public final TaskCompletionSource<TContinuationResult> completionSource;

    public ContinueWithTask(Executor executor, Continuation<TResult, Task<TContinuationResult>> continuation, TaskCompletionSource<TContinuationResult> completionSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.completionSource = completionSource;
    }

    /**
     * These three callbacks copy the outcome of the Task returned by the continuation into
     * completionSource.
     */
    @Override
    public final void onSuccess(TContinuationResult result) {
        this.completionSource.setResult(result);
    }

    @Override
    public final void onCanceled() {
        this.completionSource.setCanceled();
    }

    @Override
    public final void onFailure(Exception e) {
        this.completionSource.setException(e);
    }

    @Override
    public final void onComplete(Task task) {
        // Completing the incoming task only schedules the continuation on the executor. The task
        // the continuation returns reports back later through onSuccess, onFailure or onCanceled.
        this.executor.execute(new ContinueWithRunnable(this, task));
    }
}
