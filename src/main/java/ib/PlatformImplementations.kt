package ib

import kotlin.random.Random

/**
 * Platform hooks: addSuppressed records a suppressed exception on its cause,
 * defaultPlatformRandom gives the default source of random numbers. This base records nothing;
 * subclasses supply what the running platform offers.
 */
open class PlatformImplementations {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {}

    open fun defaultPlatformRandom(): Random = Random.Default
}
