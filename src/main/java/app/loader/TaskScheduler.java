/*
 * Pools loaded tasks and hands the best one to a single waiting TaskCallback. Subclasses load
 * BidAd slots through startLoading and assignSlot. Each slot reports back through onSuccess or
 * onFailure, which frees the slot and pools any task into the immediate or waiting list. request
 * registers the callback, then either answers at once or arms a main-thread timeout. dispatch
 * answers it, preferring immediate tasks, and posts the result outside the lock. Both task lists
 * change only under synchronized(this).
 */
package app.loader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public abstract class TaskScheduler implements BidAd.BidListener {
    /**
     * What code of the timeout message whose arrival makes the handler call dispatch.
     */
    private static final int MSG_DISPATCH = 5000;

    public final Handler handler;
    /**
     * Tasks whose isImmediate is true; dispatch serves them before waitingTasks.
     */
    public final List<Task> immediateTasks = new ArrayList<>();
    public final List<Task> waitingTasks = new ArrayList<>();

    public TaskCallback callback;
    /**
     * Slot arrays filled by subclasses, where a null entry is a free slot; allSlotsFree is true
     * when both arrays are absent or all null.
     */
    public BidAd[] activeSlots = null;
    public BidAd[] queuedSlots = null;
    public float minPriority = 0.0f;

    public TaskScheduler() {
        // Main-looper handler, so timeout dispatches and posted callbacks run on the main thread.
        // init runs during construction, before any subclass field initializers.
        handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        init();
    }

    private boolean handleMessage(Message msg) {
        if (msg.what == MSG_DISPATCH) {
            dispatch();
            return true;
        }
        return false;
    }

    /**
     * An immediate task triggers a dispatch at once; otherwise dispatch waits until every slot is
     * free, so the best of the round is chosen.
     */
    @Override
    public void onSuccess(BidAd slot, Task task) {
        synchronized (this) {
            releaseSlot(slot);

            boolean hasImmediate = false;
            if (task != null) {
                if (task.isImmediate()) {
                    hasImmediate = true;
                    immediateTasks.add(task);
                } else {
                    waitingTasks.add(task);
                }
            }

            if (hasImmediate || allSlotsFree()) {
                pruneTasks();
                dispatch();
            }
        }
    }

    @Override
    public void onFailure(BidAd slot, Task task) {
        // Destroyed outside the lock; the slot is still freed so the round can finish without it.
        if (task != null) {
            task.destroy();
        }
        synchronized (this) {
            releaseSlot(slot);
            if (allSlotsFree()) {
                pruneTasks();
                dispatch();
            }
        }
    }

    public void assignSlot(BidAd[] slots, int index, BidAd slot, float floor) {
        // Fills an empty index only. The slot loads with this scheduler as listener when its bid
        // price meets floor; otherwise the index is emptied again. For example, price 0.4 with
        // floor 0.5 leaves it null.
        if (slots[index] == null) {
            slots[index] = slot;
            if (slots[index].getBidPrice() >= floor) {
                slots[index].load(this);
            } else {
                slots[index] = null;
            }
        }
    }

    public final void pruneTasks() {
        synchronized (this) {
            int size = waitingTasks.size();
            // A removal shifts the next task into index i, so i and size both step back. With [A,
            // B, C] and A expired, B is checked next at index 0.
            for (int i = 0; i < size; i++) {
                Task task = waitingTasks.get(i);
                if (!task.isValid()) {
                    waitingTasks.remove(i);
                    task.destroy();
                    size--;
                    i--;
                }
            }

            size = immediateTasks.size();
            for (int i = 0; i < size; i++) {
                Task task = immediateTasks.get(i);
                if (!task.isValid()) {
                    immediateTasks.remove(i);
                    task.destroy();
                    size--;
                    i--;
                }
            }
        }
    }

    /**
     * The first dispatch answers any earlier callback before cb replaces it. With a zero timeout
     * or a ready immediate task, cb is answered now, and the result says whether any task was
     * pooled. Otherwise a timeout is armed, loading may start, and false is returned.
     */
    public boolean request(long timeoutMs, TaskCallback cb) {
        synchronized (this) {
            pruneTasks();
            dispatch();
            callback = cb;

            if (timeoutMs == 0L || hasReady(immediateTasks)) {
                boolean available = !immediateTasks.isEmpty() || !waitingTasks.isEmpty();
                dispatch();
                return available;
            }

            // Unless an earlier dispatch answers cb, this fires after timeoutMs, and cb gets the
            // best pooled task or onTaskDone.
            handler.sendEmptyMessageDelayed(MSG_DISPATCH, timeoutMs);
        }

        maybeStart();
        return false;
    }

    /**
     * Removes the highest-priority task; ties keep the earliest, and when no priority exceeds 0
     * index 0 is taken. The pool must not be empty.
     */
    public final Task pickBest(List<Task> pool) {
        int size = pool.size();
        int bestIdx = 0;
        float bestPriority = 0.0f;

        for (int i = 0; i < size; i++) {
            Task task = pool.get(i);
            if (task.getPriority() > bestPriority) {
                bestPriority = task.getPriority();
                bestIdx = i;
            }
        }
        return pool.remove(bestIdx);
    }

    public final boolean hasReady(List<Task> pool) {
        for (Task task : pool) {
            if (task.getPriority() >= minPriority) return true;
        }
        return false;
    }

    public final boolean allSlotsFree() {
        if (activeSlots != null) {
            for (BidAd slot : activeSlots) {
                if (slot != null) return false;
            }
        }
        if (queuedSlots != null) {
            for (BidAd slot : queuedSlots) {
                if (slot != null) return false;
            }
        }
        return true;
    }

    /**
     * Serves the callback at most once by clearing it under the lock, and removes any pending
     * timeout. A null task leads to onTaskDone.
     */
    public final void dispatch() {
        TaskCallback cb = null;
        Task task = null;

        synchronized (this) {
            handler.removeMessages(MSG_DISPATCH);
            if (callback != null) {
                cb = callback;
                callback = null;

                if (immediateTasks.size() > 0) {
                    task = pickBest(immediateTasks);
                } else if (waitingTasks.size() > 0) {
                    task = pickBest(waitingTasks);
                }
            }
        }

        if (cb != null) {
            // Posted rather than called, so the callback runs later on the main looper, not while
            // this lock is held.
            handler.post(new TaskRunnable(this, cb, task));
        }
    }

    /**
     * A task that is already invalid is destroyed instead of pooled.
     */
    public void addTask(Task task) {
        if (task != null && task.isValid()) {
            synchronized (this) {
                if (task.isImmediate()) {
                    immediateTasks.add(task);
                } else {
                    waitingTasks.add(task);
                }
            }
        } else if (task != null) {
            task.destroy();
        }
    }

    public final void releaseSlot(BidAd slot) {
        if (slot == null) return;

        synchronized (this) {
            if (activeSlots != null) {
                int len = activeSlots.length;
                for (int i = 0; i < len; i++) {
                    if (activeSlots[i] == slot) {
                        activeSlots[i] = null;
                        break;
                    }
                }
            }

            if (queuedSlots != null) {
                int len = queuedSlots.length;
                for (int i = 0; i < len; i++) {
                    if (queuedSlots[i] == slot) {
                        queuedSlots[i] = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Loads nothing while an immediate task is ready. If immediate tasks exist but none reaches
     * minPriority, the floor is minPriority; otherwise it is 0.
     */
    public void maybeStart() {
        synchronized (this) {
            if (hasReady(immediateTasks)) return;

            float floor = immediateTasks.size() > 0 ? minPriority : 0.0f;
            startLoading(floor, waitingTasks.size() == 0);
        }
    }

    /**
     * Drops expired tasks and starts loading the slots that are free.
     */
    public void flush() {
        pruneTasks();
        maybeStart();
    }

    /**
     * Destroys every pooled task.
     */
    public void release() {
        // Copies and clears under the lock, then destroys the tasks outside it.
        List<Task> tasks = new ArrayList<>();
        synchronized (this) {
            tasks.addAll(immediateTasks);
            tasks.addAll(waitingTasks);
            immediateTasks.clear();
            waitingTasks.clear();
        }
        for (Task task : tasks) {
            task.destroy();
        }
    }

    public abstract void init();
    /**
     * floor is the minimum priority wanted; noTaskWaiting tells whether waitingTasks is empty.
     */
    public abstract void startLoading(float floor, boolean noTaskWaiting);

    public static class TaskRunnable implements Runnable {
        public TaskScheduler scheduler;
        public TaskCallback callback;
        public Task task;

        public TaskRunnable(TaskScheduler scheduler, TaskCallback cb, Task task) {
            this.scheduler = scheduler;
            this.callback = cb;
            this.task = task;
        }

        @Override
        public void run() {
            // References are cleared after the run, so the posted runnable keeps nothing alive.
            if (callback != null) {
                if (task != null) {
                    callback.onTaskReady(scheduler, task);
                } else {
                    callback.onTaskDone(scheduler);
                }
            } else if (task != null) {
                task.destroy();
            }
            scheduler = null;
            callback = null;
            task = null;
        }
    }
}
