package factory

import core.ThrowableSuppressor
import kotlin.random.Random as c_2
import pb.a_2

open class DefaultFactory : ThrowableSuppressor() {

  /**
   * Every call returns a new a_2 instance.
   */
  override fun b(): c_2 = a_2()
}
