package ib

import kotlin.random.Random

/**
 * Platform hooks: a records a suppressed exception on its cause, b gives the default source of
 * random numbers. This base records nothing; subclasses supply what the running platform offers.
 */
open class a_2 {
    open fun a(cause: Throwable, exception: Throwable) {}

    open fun b(): Random = Random.Default
}
