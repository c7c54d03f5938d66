/*
 * Cancel handler that passes each invocation's cause straight to the wrapped callback, with no
 * once-only guard.
 */
package coroutines

internal class ResumeHandler(val handler: (Throwable?) -> Unit) : CancelHandler() {
    override fun invoke(cause: Throwable?) {
        handler(cause)
    }
}
