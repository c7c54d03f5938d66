/*
 * Base dispatcher that installs itself as the context's continuation interceptor. Each intercepted
 * continuation is wrapped in a DispatchedContinuation bound to this dispatcher, and on release it
 * is cast back to that type and release is called on it. Subclasses supply dispatch, which runs a
 * block for a given context, and may override isDispatchNeeded, which defaults to true.
 */
package coroutines

import internals.DispatchedContinuation
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

@OptIn(ExperimentalStdlibApi::class)
public abstract class CoroutineDispatcher :
    AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
    /**
     * Polymorphic key: looking up CoroutineDispatcher in a context reads the
     * ContinuationInterceptor entry and returns it only if it is a CoroutineDispatcher, otherwise
     * null.
     */
    public companion object Key :
        AbstractCoroutineContextKey<ContinuationInterceptor, CoroutineDispatcher>(
            ContinuationInterceptor,
            { it as? CoroutineDispatcher }
        )

    public abstract fun dispatch(context: CoroutineContext, block: Runnable)
    public open fun isDispatchNeeded(context: CoroutineContext): Boolean = true
    public final override fun <T> interceptContinuation(
        continuation: Continuation<T>
    ): Continuation<T> = DispatchedContinuation(this, continuation)
    /**
     * The cast assumes the continuation came from interceptContinuation above; any other type
     * throws ClassCastException.
     */
    public override fun releaseInterceptedContinuation(continuation: Continuation<*>) {
        (continuation as DispatchedContinuation<*>).release()
    }
    public override fun toString(): String = "${this.classSimpleName()}@${this.hexAddress()}"
}
