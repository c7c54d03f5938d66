/*
 * Runs on the SuccessListener's executor and hands the stored task to the owner's listener while
 * holding the owner's lock; it does nothing if the listener was cleared before it ran.
 */
package tasks;

import com.google.android.gms.tasks.Task;

public final class SuccessRunnable implements Runnable {

    public final SuccessListener owner;
    public final Task task;

    public SuccessRunnable(SuccessListener owner, Task task) {
         this.owner = owner;
         this.task = task;
    }

    @Override
    public final void run() {
        synchronized (owner.lock) {
            if (owner.listener != null) {
                owner.listener.onTaskComplete(this.task);
            }
        }
    }
}
