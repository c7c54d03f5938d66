/*
 * Fetches a list of titled links on a background thread and hands them to a callback on the main
 * thread. BasePopularTask is one Runnable used in two roles: on its thread it calls the subclass's
 * fetchItems(), then posts itself to the context's main looper, where run() delivers the collected
 * items. cancel() reports failure with no list and drops both callback and context. After that the
 * later post is either never made or reaches no callback.
 */
package app.folder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public interface PopularTask {

    interface PopularCallback {
        void onComplete(boolean success, List<PopularItem> items, long taskId);
    }

    void start();

    void cancel();

    long getId();

    class PopularItem {

        public String title;
        public String prefix;
        public String link;

        public PopularItem(String title, String prefix, String link) {
            this.title = title;
            this.prefix = prefix;
            this.link = link;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getTitle() {
            return title;
        }

        public String getLink() {
            return link;
        }
    }

    abstract class BasePopularTask implements PopularTask, Runnable {
        public PopularCallback callback = null;
        public long startTime = 0;
        /**
         * Sent as the callback's success flag; nothing in this class sets it to true.
         */
        public boolean success = false;
        public boolean cancelled = false;
        public Context context = null;
        /**
         * Subclasses fill this in fetchItems(); it is copied and nulled on delivery.
         */
        public List<PopularItem> items = new ArrayList<>();

        public BasePopularTask(Context context, PopularCallback callback) {
            this.context = context;
            this.callback = callback;

            this.startTime = System.currentTimeMillis();
        }

        /**
         * Copies and nulls the list under the lock, so the items are handed out only once.
         */
        public final void deliverItems() {
            List<PopularItem> deliverItems = new ArrayList<>();

            synchronized (this) {
                if (items != null) {
                    for (PopularItem item : items) {
                        deliverItems.add(item);
                    }
                    items.clear();
                }
                items = null;
            }

            notifyCallback(deliverItems);
        }

        /**
         * With no callback the list is cleared instead; a null list, as cancel() passes, goes to
         * the callback as is, and the callback and context are then dropped.
         */
        public final void notifyCallback(List<PopularItem> deliverItems) {
            if (this.callback == null) {
                if (deliverItems != null) {
                    deliverItems.clear();
                }
            } else {
                this.callback.onComplete(success, deliverItems, startTime);
                this.callback = null;
                this.context = null;
            }
        }

        public final void deliverOnMain() {
            deliverItems();
        }

        /**
         * If cancel() has already nulled the context, no post is made and nothing more is
         * delivered.
         */
        public final void runInBackground() {
            fetchItems();

            if (context != null) {
                Handler hd = new Handler(context.getMainLooper());
                hd.post(this);
            }
        }

        public abstract void fetchItems();

        @Override
        public void run() {
            boolean isMain = (Looper.myLooper() == Looper.getMainLooper());
            if (isMain) {
                deliverOnMain();
            } else {
                runInBackground();
            }
        }

        public void start() {
            Thread thd = new Thread(this, "BasicGetPopularTask-Thread");
            thd.start();
        }

        public void cancel() {
            cancelled = true;
            success = false;
            notifyCallback(null);
        }

        public long getId() {
            return startTime;
        }
    }

}
