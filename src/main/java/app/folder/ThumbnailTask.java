/*
 * Makes a thumbnail bitmap from a file path on a background thread and hands it to a callback on
 * the main thread. BitmapTask is one Runnable used in two roles: on its own maximum-priority
 * thread it decodes the file, then posts itself to the context's main looper, where run() delivers
 * the result. VideoThumbnailTask replaces only the decode step, taking a frame from a video file
 * instead. Cancelling only sets a flag: the decode still runs, and at delivery the bitmap is
 * recycled instead of passed on.
 */
package app.folder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

public interface ThumbnailTask {
    interface ThumbnailCallback {
        void onThumbnail(boolean success, Bitmap bitmap, long id);
    }

    void start();

    void cancel();

    long getId();

    abstract class BaseThumbnailTask implements ThumbnailTask {
        public Context context;
        public String path;
        public int width = 0;
        public int height = 0;
        public long id;
        public ThumbnailCallback callback;
        /**
         * Sent as the callback's success flag; it becomes true only when decoding returns a
         * bitmap.
         */
        public boolean loaded = false;
        public boolean cancelled = false;

        public Bitmap bitmap = null;

        public BaseThumbnailTask(Context context, String path, long id, ThumbnailCallback callback) {
            this.context = context;
            this.path = path;
            this.id = id;
            this.callback = callback;
        }

        public void cancel() {
            cancelled = true;
        }

        public long getId() {
            return id;
        }
    }

    class BitmapTask extends BaseThumbnailTask implements Runnable {

        public BitmapTask(Context context, String path, long id, ThumbnailCallback callback) {
            super(context, path, id, callback);
        }

        /**
         * For a cancelled task the bitmap is recycled and the callback gets null; all references
         * are then dropped, so a second delivery reaches no callback.
         */
        public void deliverResult() {
            if (this.cancelled && this.bitmap != null) {
                bitmap.recycle();
                this.bitmap = null;
            }

            if (this.callback != null) {
                this.callback.onThumbnail(this.loaded, this.bitmap, id);
            }
            this.bitmap = null;
            context = null;
            this.callback = null;
        }

        public void loadBitmap() {
            if (path == null) {
                bitmap = null;
            } else {
                try {
                    // first decode with inJustDecodeBounds=true to check dimensions
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);

                    // Longs keep the product from overflowing; a 4000 x 3000 image (12,000,000
                    // pixels) halves to 2000 x 1500 and then to 1000 x 750 (750,000), giving a
                    // sample of 4. If the bounds pass fails, both sizes are -1, the loop does not
                    // run, and the full decode returns null, leaving loaded false.
                    long outWidth = options.outWidth;
                    long outHeight = options.outHeight;
                    int sample = 1;
                    // 縮到不超過 1920 x 1080 像素
                    while (outWidth * outHeight > 2073600L) {
                        outWidth /= 2;
                        outHeight /= 2;
                        sample *= 2;
                    }

                    // decode bitmap with inSampleSize set
                    BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
                    sampledOptions.inSampleSize = sample;
                    bitmap = BitmapFactory.decodeFile(path, sampledOptions);
                    loaded = bitmap != null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Without a context nothing is posted, so the callback is never called.
            if (context != null) {
                Handler hd = new Handler(context.getMainLooper());
                hd.post(this);
            }
        }

        public void run() {
            boolean isMain = (Looper.myLooper() == Looper.getMainLooper());
            if (isMain) {
                deliverResult();
            } else {
                loadBitmap();
            }
        }

        public void start() {
            Thread thd = new Thread(this);
            thd.setPriority(Thread.MAX_PRIORITY);
            thd.start();
        }
    }

    class VideoThumbnailTask extends BitmapTask {

        public VideoThumbnailTask(Context context, String path, long id, ThumbnailCallback callback) {
            super(context, path, id, callback);
        }

        /**
         * Takes the platform's MINI_KIND frame instead of doing the sampled decode; the post to
         * the main looper is the same as in BitmapTask.
         */
        @Override
        public void loadBitmap() {
            if (path == null) {
                bitmap = null;
            } else {
                try {
                    bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                    loaded = bitmap != null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (context != null) {
                Handler hd = new Handler(context.getMainLooper());
                hd.post(this);
            }
        }
    }
}
