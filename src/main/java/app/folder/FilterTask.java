/*
 * Filters a list of media items, keeping only images whose header shows both width and height
 * above 200 pixels, and reports the kept items to a callback on the main thread. ImageFilter is
 * one Runnable used in two roles: up to 8 worker threads run it to drain a shared queue, and when
 * the last item is counted it is posted to the main looper to deliver the result. Each worker
 * hands a non-allowlisted URL to a fresh SizeChecker, which downloads on its own thread while the
 * worker waits with a bounded poll. Items, counts and lists are shared under the ImageFilter's own
 * lock, and cancel() must run on the main thread.
 */
package app.folder;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.download.MediaItem;
import app.media.ImageUrlUtils;
import ha.DebugLog;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public interface FilterTask {

    /**
     * success is the filter's running flag, which is false after cancel; taskId is the filter's
     * start time, the same value getId() returns.
     */
    interface ResultCallback {
        void onFiltered(boolean success, List<MediaItem> items, long taskId);
    }

    /**
     * SizeChecker checks this before it opens a connection, so a cancelled filter starts no new
     * downloads.
     */
    interface Cancellable {
        boolean isCancelled();
    }

    void start();

    void cancel();

    long getId();

    class ImageFilter implements FilterTask, Runnable, Cancellable {

        // 白名單 前綴 URL (直接放行不檢查)
        public static final String[] ALLOWED_PREFIXES = new String[]{
                "http://attach.mobile01",
                "https://attach.mobile01",
                "https://scontent.cdninstagram.com",
                "https://igcdn-photos"
        };

        /**
         * deliver() nulls this after calling it, so a later delivery after cancel, or a second
         * post to the main thread, only clears its own list.
         */
        public ResultCallback callback;
        /**
         * Shared queue that workers take from under the lock; it is set to null once the last item
         * is counted or after cancel, so later takes find no work.
         */
        public List<MediaItem> pending = new ArrayList<>();
        /**
         * Filled by onItemDone with items that passed, then copied out and nulled in
         * deliverAccepted.
         */
        public List<MediaItem> accepted = new ArrayList<>();
        public String referer = null;
        /**
         * Sent to the callback as the success flag; only cancel() clears it.
         */
        public boolean running = true;
        public boolean cancelled = false;

        /**
         * Also serves as the task id.
         */
        public long startTime = 0;
        /**
         * Set once here to the number of queued items; doneCount rises on each onItemDone call,
         * whether the item passed or not.
         */
        public int totalCount = 0;
        public int doneCount = 0;

        /**
         * Null items and items with an empty URL are dropped here, so they count toward neither
         * total; the referer is normalized once and reused for every request.
         */
        public ImageFilter(ResultCallback cb, List<MediaItem> items, String refer) {
            callback = cb;
            referer = ImageUrlUtils.normalizeUrl(refer);

            if (items != null) {
                for (MediaItem item : items) {
                    if (item != null && !TextUtils.isEmpty(item.getUrl())) {
                        pending.add(item);
                    }
                }
            }

            totalCount = pending.size();
            startTime = System.currentTimeMillis();
        }

        /**
         * Prefix match on the already normalized URL; a match skips the download and size check.
         */
        public static boolean isAllowedUrl(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }

            for (String prefix : ALLOWED_PREFIXES) {
                if (url.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Each processed item reports here, with null for a rejection; with five items, the fifth
         * call drops the queue and posts this task to the main looper, where run() delivers the
         * accepted list.
         */
        public final void onItemDone(MediaItem item) {
            synchronized (this) {
                doneCount++;

                if (item != null && accepted != null) {
                    accepted.add(item);
                }

                // The test runs under the same lock as the increment, so only the call that brings
                // doneCount to totalCount sees equality, though any call after cancel also
                // qualifies.
                if (doneCount == totalCount || cancelled) {
                    if (pending != null) {
                        pending.clear();
                    }
                    pending = null;

                    Handler hd = new Handler(Looper.getMainLooper());
                    hd.post(this);
                }
            }
        }

        /**
         * Worker loop: items are taken one at a time under the lock, but the network check runs
         * outside it so that workers overlap their downloads; the loop returns when the queue is
         * empty or null.
         */
        public final void processPending() {
            while (true) {
                MediaItem item = null;
                synchronized (this) {
                    if (pending != null && pending.size() > 0) {
                        item = pending.remove(0);
                    }
                }

                if (item == null) {
                    return;
                }

                // The check comes after an item was taken, so the break leaves that one item to be
                // counted by the call after the loop.
                if (cancelled) {
                    break;
                }

                String url = ImageUrlUtils.normalizeUrl(item.getUrl());
                if (TextUtils.isEmpty(url)) {
                    onItemDone(null);
                    continue;
                }

                if (isAllowedUrl(url)) {
                    onItemDone(item);
                    continue;
                }

                // A new checker for each item, because SizeChecker keeps one request's state in
                // its fields; the call blocks this worker for up to about its 5 s timeout.
                SizeChecker sizeChecker = new SizeChecker();
                boolean valid = sizeChecker.checkUrl(url, referer, this);
                if (valid) {
                    onItemDone(item);
                } else {
                    onItemDone(null);
                }
            }

            // 取消時，為已取出的項目呼叫 onItemDone()
            onItemDone(null);
        }

        /**
         * Meant for the main thread; the list is copied and nulled under the lock, so items
         * reported later are skipped by the null check in onItemDone.
         */
        public final void deliverAccepted() {
            List<MediaItem> deliverItems = new ArrayList<>();
            synchronized (this) {
                if (accepted != null) {
                    deliverItems.addAll(accepted);
                    accepted.clear();
                }
                accepted = null;
            }

            deliver(deliverItems);
        }

        public final void deliver(List<MediaItem> deliverItems) {
            if (callback == null) {
                if (deliverItems != null) {
                    deliverItems.clear();
                }
            } else {
                callback.onFiltered(running, deliverItems, startTime);
                callback = null;
            }
        }

        /**
         * The role depends only on the calling thread: posted to the main looper it delivers, and
         * on a worker thread it filters.
         */
        public void run() {
            boolean isMain = (Looper.myLooper() == Looper.getMainLooper());

            if (isMain) {
                deliverAccepted();
            } else {
                processPending();
            }
        }

        /**
         * With an empty queue the result is delivered at once on the calling thread; otherwise one
         * thread per item is started, up to 8, so 3 items start 3 threads and 20 items start 8.
         */
        public void start() {
            if (pending == null || pending.size() == 0) {
                deliverAccepted();
                return;
            }

            int MAX_THREAD_COUNT = 8;
            int threadCount = pending.size();
            if (threadCount >= MAX_THREAD_COUNT) {
                threadCount = MAX_THREAD_COUNT;
            }

            String threadNamePrefix = "IFilter-" + System.currentTimeMillis();

            for (int i = 0; i < threadCount; i++) {
                Thread thd = new Thread(this, threadNamePrefix + "-" + i);
                thd.start();
            }
        }

        /**
         * Throws unless it runs on the main thread; it reports failure with an empty list at once,
         * and setting cancelled makes workers stop taking items and skip new requests.
         */
        public void cancel() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new RuntimeException("This api should be called in main thread");
            }

            cancelled = true;
            running = false;

            deliver(new ArrayList<MediaItem>());
        }

        public long getId() {
            return startTime;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Checks one URL by reading its image header on a separate thread while the calling thread
     * waits, so a stalled connection holds the caller only until the timeout.
     */
    class SizeChecker implements Runnable {

        public static final String TAG = SizeChecker.class.getSimpleName();

        public HttpRequest request = null;
        public boolean done = false;
        /**
         * Written by the download thread and read by checkUrl once done is set or the wait runs
         * out.
         */
        public boolean valid = false;
        /**
         * Used for the connect timeout, the read timeout and the polling limit.
         */
        public int timeoutSeconds = 5;

        public int retryDelayMillis = 200;

        public boolean checkUrl(String url, String referer, Cancellable cancellable) {
            long startTime = System.currentTimeMillis();
            request = HttpRequest.get(url);
            request.readTimeout(timeoutSeconds * 1000);
            request.connectTimeout(timeoutSeconds * 1000);
            request.userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.112 Safari/534.30");
            if (!TextUtils.isEmpty(referer) && !url.contains("i.imgur.com")) { // i.imgur.com 不帶 Referer
                request.header("Referer", referer);
            }

            // Checked after the request is built but before any thread starts, so a cancelled
            // filter makes no connection.
            if (cancellable.isCancelled()) {
                Log.e(TAG, "cancel 2");
                return false;
            }

            startThread();

            int counter = 0;
            // Polls done every 200 ms; the limit is 5000 / 200 = 25 sleeps, so on the 26th pass,
            // about 5 s in, the request is disconnected and the wait ends.
            while (!done) {
                counter++;
                if (counter > (timeoutSeconds * 1000) / retryDelayMillis) {

                    // Same lock as the cleanup in checkImage, so the request is not used after that
                    // thread has nulled it.
                    synchronized (this) {
                        if (request != null) {
                            String strLog = "stop request for" + timeoutSeconds + " s";
                            DebugLog.log("wisely+", strLog);

                            try {
                                request.disconnect();
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    }
                    break;
                }

                try {
                    Thread.sleep(retryDelayMillis);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

            // Whole seconds elapsed, used only in the log line.
            long timeDiff = (System.currentTimeMillis() - startTime) / 1000;
            DebugLog.log("wisely+", "item time: " + timeDiff + ", url: " + url);

            // If the wait ran out before the download thread finished, this is whatever valid
            // holds at that moment, starting from false.
            return valid;
        }

        public final void startThread() {
            Thread thd = new Thread(this);
            thd.start();
        }

        public void run() {
            checkImage();
        }

        /**
         * Runs on the checker's own thread and reads only the first header bytes of the buffered
         * response; any exception leaves valid false.
         */
        public final void checkImage() {
            BufferedInputStream inputStream = null;

            try {
                inputStream = request.buffer();

                try {
                    int[] size = readImageSize(inputStream, request.contentLength());
                    // Both sides must exceed 200, so 300 x 300 passes and 200 x 400 fails.
                    valid = size.length == 2 && size[0] > 200 && size[1] > 200;
                } catch (IOException ioEx) {
                    valid = false;
                }
            } catch (HttpRequest.HttpRequestException httpEx) {
                valid = false;
                Log.e(TAG, "filterByImageReader failed, HttpRequestException: " + httpEx.toString());
                DebugLog.log("wisely+", "filterByImageReader failed, HttpRequestException: " + httpEx.toString());
            } catch (Exception ex) {
                valid = false;
                Log.e(TAG, "filterByImageReader failed, Exception: " + ex.toString());
                DebugLog.log("wisely+", "filterByImageReader failed, Exception: " + ex.toString());
            } finally {
                // Set before cleanup so that the polling loop in checkUrl can stop.
                done = true;

                ImageUrlUtils.closeQuietly(inputStream);

                synchronized (this) {
                    if (request != null) {
                        try {
                            request.disconnect();
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                    request = null;
                }
            }
        }

        /**
         * Finds the format from the first three bytes and reads width and height at that format's
         * header position; an unrecognized type throws IOException, which checkImage turns into a
         * rejection.
         */
        public final int[] readImageSize(InputStream in, int contentLength) throws IOException {
            int height = -1;
            int width = -1;
            String mimeType = null;

            int c1 = in.read();
            int c2 = in.read();
            int c3 = in.read();

            DebugLog.log("wsisely+", "c1: " + c1 + ", c2: " + c2 + ", c3: " + c3);

            // After the three signature bytes, skipping the three version bytes reaches offset 6,
            // where the screen width and height are stored as little-endian 16-bit values.
            if (c1 == 'G' && c2 == 'I' && c3 == 'F') { // GIF
                in.skip(3);
                width = readSizeField(in, false);
                height = readSizeField(in, false);
                mimeType = "image/gif";
            } else if (c1 == 0xFF && c2 == 0xD8) { // JPG
                while (c3 == 255) {
                    int marker = in.read();
                    int len = readSizeField(in, true);

                    // 0xC0, 0xC1 and 0xC2 are start-of-frame markers; after one precision byte
                    // they store height before width.
                    if (marker == 192 || marker == 193 || marker == 194) {
                        in.skip(1);
                        height = readSizeField(in, true);
                        width = readSizeField(in, true);
                        mimeType = "image/jpeg";
                        break;
                    }
                    // skip() may move fewer bytes than asked (a buffered stream stops at the end
                    // of its buffer), so it repeats until the segment is passed or the stream ends.
                    long left = len - 2, skipped;
                    while (left > 0 && (skipped = in.skip(left)) > 0)
                        left -= skipped;
                    c3 = in.read();
                }
                // 46080 is 45 x 1024 bytes; if neither this nor a frame marker gives a size,
                // mimeType stays null and the method throws.
                if (width == -1 && height == -1 && contentLength > 46080) {
                    // 取不到尺寸但內容夠大時，視為 300 x 300
                    width = 300;
                    height = 300;
                    mimeType = "image/jpeg";
                }
            } else if (c1 == 137 && c2 == 80 && c3 == 78) { // PNG
                in.skip(15);
                width = readSizeField(in, true);
                in.skip(2);
                height = readSizeField(in, true);
                mimeType = "image/png";
            } else if (c1 == 66 && c2 == 77) { // BMP
                in.skip(15);
                width = readSizeField(in, false);
                in.skip(2);
                height = readSizeField(in, false);
                mimeType = "image/bmp";
            }

            if (mimeType == null) {
                throw new IOException("Unsupported image type");
            }
            return new int[]{width, height};
        }

        /**
         * Reads 2 bytes as an unsigned 16-bit value: 0x01 0x2C gives 300 with bigEndian true, and
         * 0x2C 0x01 gives 300 with it false. At end of stream read() returns -1, which makes the
         * result negative, and that fails the size check.
         */
        public final int readSizeField(InputStream in, boolean bigEndian) throws IOException {
            int sizeField = 0;

            // Big-endian shifts the first byte by 8 and the second by 0; little-endian starts at 0
            // and steps up by 8.
            int offset = bigEndian ? 8 : 0;
            int step = bigEndian ? -8 : 8;
            for (int byteIndex = 0; byteIndex < 2; byteIndex++) {
                int segment = in.read();
                sizeField |= (segment << offset);
                offset += step;
            }
            return sizeField;
        }
    }
}
