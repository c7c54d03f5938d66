package coroutines

import kotlin.coroutines.CoroutineContext

/**
 * A dispatcher that never dispatches: each block runs at once in the calling thread.
 */
internal object Unconfined : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext): Boolean = false
    override fun dispatch(context: CoroutineContext, block: Runnable) = block.run()
}
