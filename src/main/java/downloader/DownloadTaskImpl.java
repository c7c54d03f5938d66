package downloader;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.download.MediaItem;
import app.media.MediaScanTask;

/**
 * Fetches the items one after another on a worker thread and writes each into the folder as
 * "00001-name.ext", numbered in list order, the form the folder viewer sorts by. Each request
 * carries the item's headers and cookies. After cancel nothing more is written or reported.
 */
public class DownloadTaskImpl implements DownloadTask, Runnable {
    private static final String TAG = DownloadTaskImpl.class.getSimpleName();

    private final long id = System.currentTimeMillis();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final List<MediaItem> items;
    private final String folder;
    private volatile DownloadListener listener;
    private volatile boolean cancelled = false;
    private volatile HttpURLConnection connection;

    /**
     * @param sortable whether the parse's list may be sorted by name (Download.isSortable); the items
     *                 come in the order shown, so they are numbered the same either way
     */
    public DownloadTaskImpl(DownloadListener listener, Activity activity, List<MediaItem> items, String folder,
                            boolean sortable) {
        this.listener = listener;
        this.context = activity.getApplicationContext();
        this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
        this.folder = folder;
    }

    @Override
    public void start() {
        new Thread(this, TAG).start();
    }

    @Override
    public void cancel() {
        cancelled = true;
        listener = null;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void run() {
        File dir = new File(folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "mkdirs failed: " + folder);
        }
        int written = 0;
        int failed = 0;
        for (int i = 0; i < items.size() && !cancelled; i++) {
            File file = download(items.get(i), dir, i + 1);
            if (file != null) {
                written++;
            } else {
                failed++;
            }
            final int progress = written + failed;
            post(() -> {
                DownloadListener current = listener;
                if (current != null) current.onDownloadProgress(progress, id);
            });
        }
        if (written > 0) MediaScanTask.scanPath(context, folder);
        final boolean success = failed == 0;
        final int failedCount = failed;
        final int writtenCount = written;
        post(() -> {
            DownloadListener current = listener;
            listener = null;
            if (current != null) current.onDownloadDone(success, failedCount, writtenCount, id);
        });
    }

    private void post(Runnable runnable) {
        if (!cancelled) handler.post(runnable);
    }

    /**
     * A video's own file is its altUrl when that is an mp4; everything else is fetched from url.
     * Returns the written file, or null when the item failed or the task was cancelled; a partial
     * file is removed.
     */
    private File download(MediaItem item, File dir, int number) {
        String url = item.getUrl();
        String alt = item.getAltUrl();
        if (!TextUtils.isEmpty(alt) && (alt.toLowerCase(Locale.ROOT).contains("mp4?") || alt.toLowerCase(Locale.ROOT).endsWith("mp4"))) {
            url = alt;
        }
        if (TextUtils.isEmpty(url)) return null;
        File file = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            Map<String, String> headers = item.getRequestHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (!TextUtils.isEmpty(item.getCookies())) {
                conn.setRequestProperty("Cookie", item.getCookies());
            }
            if (conn.getResponseCode() / 100 != 2) {
                Log.e(TAG, "http " + conn.getResponseCode() + ": " + url);
                return null;
            }
            file = new File(dir, String.format(Locale.ENGLISH, "%05d-%s", number, fileName(url, conn.getContentType())));
            try (InputStream input = conn.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                int size;
                while (!cancelled && (size = input.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }
            }
            if (!cancelled) return file;
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + url + ", " + e);
        } finally {
            connection = null;
            if (conn != null) conn.disconnect();
        }
        if (file != null && !file.delete()) Log.e(TAG, "delete failed: " + file);
        return null;
    }

    /**
     * The url's last path segment in safe characters, with an extension from the content type when
     * it has none: "a/b c.jpg?x=1" gives "b_c.jpg".
     */
    static String fileName(String url, String contentType) {
        String name = Uri.parse(url).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100) name = name.substring(name.length() - 100);
        if (name.replace(".", "").isEmpty()) name = "image";
        if (name.lastIndexOf('.') <= 0) {
            String type = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (TextUtils.isEmpty(extension)) extension = type.startsWith("video/") ? "mp4" : "jpg";
            name = name + "." + extension;
        }
        return name;
    }
}
