/*
 * Contract that TaskScheduler pools and ranks by validity, priority and immediacy, with attach,
 * show and destroy.
 */
package app.loader;

import android.app.Activity;

public interface Task {

    void attach(TaskProgressListener listener);
    boolean isValid();
    float getPriority();
    boolean isImmediate();
    void show(Activity activity, TaskProgressListener listener);
    void destroy();
}
