package app.loader;

import java.util.function.Supplier;

/**
 * Fills one active slot with a high-price placement, whose task answers a request at once, and one
 * queued slot with a low-price placement, loaded only while no task waits.
 */
public class PlacementScheduler extends TaskScheduler {
    private final Supplier<BidAd> highPrice;
    private final Supplier<BidAd> lowPrice;

    public PlacementScheduler(Supplier<BidAd> highPrice, Supplier<BidAd> lowPrice) {
        super();
        this.highPrice = highPrice;
        this.lowPrice = lowPrice;
    }

    @Override
    public void init() {
        activeSlots = new BidAd[1];
        queuedSlots = new BidAd[1];
    }

    @Override
    public void startLoading(float floor, boolean noTaskWaiting) {
        assignSlot(activeSlots, 0, highPrice.get(), floor);
        if (noTaskWaiting) {
            assignSlot(queuedSlots, 0, lowPrice.get(), floor);
        }
    }
}
