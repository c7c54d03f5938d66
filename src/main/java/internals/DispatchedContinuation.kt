package internals

import coroutines.CoroutineDispatcher
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Resumes [continuation] through [dispatcher] whenever the dispatcher says a dispatch is needed,
 * else in place.
 */
internal class DispatchedContinuation<T>(
    @JvmField val dispatcher: CoroutineDispatcher,
    @JvmField val continuation: Continuation<T>
) : Continuation<T> {
    override val context: CoroutineContext get() = continuation.context

    override fun resumeWith(result: Result<T>) {
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, Runnable { continuation.resumeWith(result) })
        } else {
            continuation.resumeWith(result)
        }
    }

    /**
     * Nothing is held for reuse, so there is nothing to free.
     */
    fun release() {}
}
