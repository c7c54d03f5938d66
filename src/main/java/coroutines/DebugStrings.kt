/*
 * Identity-hash hex and simple class name of any object, for debug text.
 */
package coroutines

internal fun Any.hexAddress(): String = Integer.toHexString(System.identityHashCode(this))

internal fun Any.classSimpleName(): String = this::class.java.simpleName
