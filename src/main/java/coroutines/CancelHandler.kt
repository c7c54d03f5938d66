package coroutines

/**
 * A handler called with the cause, or null, when a coroutine is cancelled or completes.
 */
abstract class CancelHandlerBase : (Throwable?) -> Unit {
    abstract override fun invoke(cause: Throwable?)
}

internal abstract class CancelHandler : CancelHandlerBase()
