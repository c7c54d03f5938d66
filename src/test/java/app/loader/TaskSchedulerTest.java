/*
 * Drives PlacementScheduler with two fake slots, one from each of its two suppliers, and checks
 * when it answers a TaskCallback. Each Slot only keeps the BidListener that load hands it, so a
 * test can later report success or failure for that slot by hand. Ad sets its own priority,
 * immediate flag and load time and records destroy. Each test idles the main looper before
 * checking the Answer, so any reply the scheduler posted there has run.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {
    static class Slot implements BidAd {
        /**
         * Stays null until the scheduler asks this slot to load; the tests call it directly to
         * report a result.
         */
        BidListener listener;

        @Override
        public float getBidPrice() {
            return 0f;
        }

        @Override
        public void load(BidListener listener) {
            this.listener = listener;
        }
    }

    static class Ad extends BaseTask {
        boolean destroyed;

        Ad(float priority, boolean immediate) {
            this.priority = priority;
            this.immediate = immediate;
            // The load time is the creation time; the expiry test shifts it back to age the task.
            this.timestamp = System.currentTimeMillis();
        }

        @Override
        public void attach(TaskProgressListener listener) {
        }

        @Override
        public void show(Activity activity, TaskProgressListener listener) {
        }

        @Override
        public void destroy() {
            destroyed = true;
        }
    }

    /**
     * Records the task handed over by onTaskReady and whether onTaskDone was called; a null task
     * means nothing has been answered yet.
     */
    static class Answer implements TaskCallback {
        Task task;
        boolean done;

        @Override
        public void onTaskReady(TaskScheduler scheduler, Task task) {
            this.task = task;
        }

        @Override
        public void onTaskDone(TaskScheduler scheduler) {
            done = true;
        }
    }

    private final Slot high = new Slot();
    private final Slot low = new Slot();
    /**
     * The high slot's supplier is passed first and the low one second; each test gets fresh slots
     * and a fresh scheduler.
     */
    private final TaskScheduler scheduler = new PlacementScheduler(() -> high, () -> low);
    private final Answer answer = new Answer();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answersWithTheBestTaskOnceEverySlotHasReported() {
        // With nothing pooled yet, request returns false and asks the slots to load, which fills
        // in their listeners.
        assertFalse(scheduler.request(60000, answer));
        Ad cheap = new Ad(0.5f, false);
        Ad best = new Ad(2f, false);
        low.listener.onSuccess(low, cheap);
        idle();
        // A report from the low slot alone is not enough: while the high slot is still pending, no
        // task is answered.
        assertNull(answer.task);

        high.listener.onSuccess(high, best);
        idle();
        assertSame(best, answer.task);
        // The cheaper task stays in the waiting pool after the priority 2 task is handed out.
        assertEquals(1, scheduler.waitingTasks.size());
    }

    @Test
    public void anImmediateTaskAnswersWithoutWaitingForTheOtherSlots() {
        scheduler.request(60000, answer);
        Ad ad = new Ad(0f, true);
        // The immediate flag ends the wait for the low slot even at priority zero.
        high.listener.onSuccess(high, ad);
        idle();
        assertSame(ad, answer.task);
    }

    @Test
    public void answersNoTaskWhenTheTimeoutPassesOrEverySlotFails() {
        scheduler.request(5000, answer);
        // No slot reports, so advancing the clock by the full 5000 ms timeout ends the request
        // with onTaskDone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(answer.done);

        Answer second = new Answer();
        scheduler.request(5000, second);
        Ad failed = new Ad(1f, false);
        // A failure may carry a task, which the scheduler must destroy, or null, as the low slot
        // sends.
        high.listener.onFailure(high, failed);
        low.listener.onFailure(low, null);
        idle();
        assertTrue(second.done);
        assertTrue(failed.destroyed);
    }

    @Test
    public void aTaskExpiresAnHourAfterItLoaded() {
        Ad ad = new Ad(1f, false);
        scheduler.addTask(ad);
        // Moving the load time back 3600000 ms, one hour, makes the pooled task stale; a zero
        // timeout request then finds nothing usable, reports done and destroys it.
        ad.timestamp -= 3600000L;
        scheduler.request(0, answer);
        idle();
        assertTrue(answer.done);
        assertTrue(ad.destroyed);
    }
}
