package factory

import core.ThrowableSuppressor
import kotlin.random.Random
import pb.PlatformThreadLocalRandom

open class DefaultFactory : ThrowableSuppressor() {

  /**
   * Every call returns a new PlatformThreadLocalRandom instance.
   */
  override fun defaultPlatformRandom(): Random = PlatformThreadLocalRandom()
}
