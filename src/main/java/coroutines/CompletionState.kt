package coroutines

/**
 * The state of a coroutine that completed with [cause].
 */
internal open class CompletedExceptionally(@JvmField val cause: Throwable)

/**
 * A successful [result] with the [handler] to call if the coroutine is cancelled before it is used.
 */
internal data class CompletedWithHandler(@JvmField val result: Any?, @JvmField val handler: (Throwable) -> Unit)
