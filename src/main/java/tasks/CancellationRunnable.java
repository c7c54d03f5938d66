/*
 * Runs on the CancellationListener's executor and calls onCanceled while holding the owner's lock,
 * or does nothing if the listener is null by then.
 */
package tasks;

public final class CancellationRunnable implements Runnable {
    public final CancellationListener owner;

     public CancellationRunnable(CancellationListener owner) {
         this.owner = owner;
    }

     @Override
     public final void run() {
        synchronized (this.owner.lock) {
            if (this.owner.listener != null) {
                this.owner.listener.onCanceled();
            }
        }
    }
}
