/*
 * A mutable boolean flag carried in a coroutine context and looked up through its companion Key.
 */
package coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ContextFlagElement : AbstractCoroutineContextElement(Key) {
    companion object Key: CoroutineContext.Key<ContextFlagElement>
    var enabled = false
}
