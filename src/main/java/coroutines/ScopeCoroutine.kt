package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * Marks the context of a coroutine started undispatched.
 */
internal object UndispatchedMarker : CoroutineContext.Element, CoroutineContext.Key<UndispatchedMarker> {
    override val key: CoroutineContext.Key<*> get() = this
}

/**
 * A frame of the coroutine stack that resumes the continuation it wraps.
 */
open class ScopeCoroutine<T>(@JvmField val uCont: Continuation<T>) : Continuation<T>, CoroutineStackFrame {
    override val context: CoroutineContext get() = uCont.context
    override val callerFrame: CoroutineStackFrame? get() = uCont as? CoroutineStackFrame
    override fun getStackTraceElement(): StackTraceElement? = null
    override fun resumeWith(result: Result<T>) = uCont.resumeWith(result)
}

/**
 * Resumes through the dispatcher of the wrapped continuation.
 */
internal class DispatchedCoroutine<T>(uCont: Continuation<T>) : ScopeCoroutine<T>(uCont) {
    override fun resumeWith(result: Result<T>) = uCont.intercepted().resumeWith(result)
}

/**
 * Resumes in place, and keeps the thread context that was replaced when it started.
 */
class UndispatchedCoroutine<T>(uCont: Continuation<T>) : ScopeCoroutine<T>(uCont) {
    var savedContext: CoroutineContext? = null
    var savedOldValue: Any? = null

    fun saveThreadContext(context: CoroutineContext, oldValue: Any?) {
        savedContext = context
        savedOldValue = oldValue
    }
}
