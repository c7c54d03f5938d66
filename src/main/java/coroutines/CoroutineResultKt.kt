/*
 * Converts between Result values and a raw state form in which a failure is boxed in
 * CompletedExceptionally and a success is stored as the bare value.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellableContinuation

/**
 * Any state that is not CompletedExceptionally is taken as a success and cast to T unchecked.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> unwrapResult(result: Any?, continuation: Continuation<T>): Result<T> {
    return if (result is CompletedExceptionally) {
        Result.failure(result.cause)
    } else {
        Result.success(result as T)
    }
}
/**
 * On success with a handler, the value is wrapped in CompletedWithHandler; without a handler the
 * bare value is returned, so a successful null yields null.
 */
internal fun <T> makeCompletedWithHandler(result: Result<T>, handler: ((Throwable) -> Unit)? = null): Any? {
    val error = result.exceptionOrNull()
    return if (error == null) {
        val value = result.getOrNull()
        handler?.let { CompletedWithHandler(value, it) } ?: value
    } else {
        CompletedExceptionally(error)
    }
}
internal fun <T> makeCompletedExceptionally(result: Result<T>, cont: CancellableContinuation<*>): Any? {
    val error = result.exceptionOrNull()
    return if (error != null) {
        CompletedExceptionally(error)
    } else {
        result.getOrNull()
    }
}
