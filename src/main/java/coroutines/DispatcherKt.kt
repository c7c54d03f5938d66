/*
 * Chooses the default dispatcher from a system property, builds contexts that always end up with
 * an interceptor, and walks a stack-frame chain to find an undispatched coroutine so it can save
 * thread context.
 */
package coroutines

import internals.systemProp
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import scheduling.DefaultScheduler

/**
 * A missing or empty value, or "on", enables the scheduler and "off" disables it; any other value
 * throws when this property is initialised.
 */
internal val useScheduler = systemProp("kotlinx.coroutines.scheduler").let { value ->
    when (value) {
        null, "", "on" -> true
        "off" -> false
        else -> error("System property 'kotlinx.coroutines.scheduler' has unrecognized value '$value'")
    }
}
internal fun defaultDispatcher(): CoroutineDispatcher = if (useScheduler) DefaultScheduler else Unconfined
internal fun newCoroutineContext(
    scope: CoroutineScope,
    context: CoroutineContext
): CoroutineContext {
    val combined = scope.coroutineContext + context
    // Example: a scope holding only a Job, combined with an empty context, has no interceptor, so
    // Dispatchers.Default is appended; a context that already holds any interceptor is returned
    // unchanged.
    return if (combined !== Dispatchers.Default && combined[ContinuationInterceptor] == null)
        combined + Dispatchers.Default else combined
}

public fun CoroutineContext.getCoroutineName(): String? = null

// walks up the caller frames until an undispatched coroutine is found
internal tailrec fun CoroutineStackFrame.findUndispatchedState(): UndispatchedCoroutine<*>? {
    // A DispatchedCoroutine ends the search with null; otherwise each caller frame is checked in
    // turn until one is undispatched or the chain runs out.
    if (this is DispatchedCoroutine<*>) return null
    val caller = this.callerFrame ?: return null
    return if (caller is UndispatchedCoroutine<*>) caller else caller.findUndispatchedState()
}

public fun updateUndispatchedState(
    continuation: Continuation<*>,
    context: CoroutineContext,
    oldValue: Any?
): UndispatchedCoroutine<*>? {
    if (continuation !is CoroutineStackFrame) return null
    // Only contexts carrying UndispatchedMarker are searched; a coroutine that is found records
    // context and oldValue through saveThreadContext and is returned.
    if (context[UndispatchedMarker] == null) return null
    return continuation.findUndispatchedState()?.apply { saveThreadContext(context, oldValue) }
}
