/*
 * Cancel handler that forwards at most one invocation to the wrapped callback, guarded by an
 * atomic compare-and-set on a volatile int flag.
 */
package coroutines

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

class OnceHandler(val handler: (Throwable?) -> Unit) : CancelHandlerBase() {
    companion object {
        /**
         * The updater reaches _invoked by name and needs it to be a volatile Int, so renaming the
         * field or changing its type fails at runtime.
         */
        val invokedUpdater = AtomicIntegerFieldUpdater.newUpdater(
            OnceHandler::class.java, "_invoked")
    }
    @Volatile private var _invoked = 0
    override fun invoke(cause: Throwable?) {
        // only the first invocation reaches the handler
        if (invokedUpdater.compareAndSet(this, 0, 1)) {
            handler(cause)
        }
    }
}
