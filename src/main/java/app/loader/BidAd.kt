/*
 * Contract for a priced ad whose load reports a Task to a BidListener.
 */
package app.loader

interface BidAd {
  fun getBidPrice(): Float

  fun load(listener: BidListener)

  interface BidListener {

    fun onSuccess(ad: BidAd, task: Task)

    fun onFailure(ad: BidAd, task: Task)
  }
}
