/*
 * Implements addSuppressed with the JDK's Throwable.addSuppressed on the cause.
 */
package core

import ib.PlatformImplementations

open class ThrowableSuppressor : PlatformImplementations() {
	override fun addSuppressed(cause: Throwable, exception: Throwable) {
		cause.addSuppressed(exception)
	}
}
