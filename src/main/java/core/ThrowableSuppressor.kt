package core

import ib.a_2

open class ThrowableSuppressor : a_2() {
	/**
	 * Records exception on cause via addSuppressed; cause itself is not replaced or rethrown here.
	 */
	override fun a(cause: Throwable, exception: Throwable) {
		cause.addSuppressed(exception)
	}
}
