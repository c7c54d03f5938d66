package app.media;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScanTask {

    /**
     * Has the media scanner index path, and the files in it when it is a folder, so galleries see
     * new, renamed and deleted files.
     */
    public static void scanPath(Context context, String path) {
        if (path == null) {
            return;
        }
        List<String> paths = new ArrayList<>();
        paths.add(path);
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                paths.add(file.getPath());
            }
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths.toArray(new String[0]), null, null);
    }
}
