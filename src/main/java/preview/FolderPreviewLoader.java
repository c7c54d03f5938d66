package preview;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.folder.ThumbnailTask;
import com.norderel.imagedownloader.utils.ad.DownloadResultActivity;

/**
 * Decodes the first three files of a folder, in name order (the download's numbering), and hands
 * them to the result screen together on the main thread. A failed decode counts as null; an empty
 * or missing folder gives three nulls.
 */
public class FolderPreviewLoader implements ThumbnailTask.ThumbnailCallback {
    private final DownloadResultActivity activity;
    private final String path;
    private final Bitmap[] bitmaps = new Bitmap[3];
    private int pending;

    public FolderPreviewLoader(DownloadResultActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    public void start() {
        String[] names = new File(path).list();
        List<String> files = new ArrayList<>();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                File file = new File(path, name);
                if (!name.startsWith(".") && file.isFile() && files.size() < 3) files.add(file.getAbsolutePath());
            }
        }
        pending = files.size();
        if (pending == 0) {
            new Handler(Looper.getMainLooper()).post(this::deliver);
            return;
        }
        for (int i = 0; i < files.size(); i++) {
            String file = files.get(i);
            ThumbnailTask task = file.toLowerCase(Locale.ROOT).endsWith(".mp4")
                    ? new ThumbnailTask.VideoThumbnailTask(activity, file, i, this)
                    : new ThumbnailTask.BitmapTask(activity, file, i, this);
            task.start();
        }
    }

    @Override
    public void onThumbnail(boolean success, Bitmap bitmap, long id) {
        bitmaps[(int) id] = bitmap;
        if (--pending == 0) deliver();
    }

    private void deliver() {
        if (!activity.isFinishing()) activity.showPreviewImages(bitmaps[0], bitmaps[1], bitmaps[2]);
    }
}
