/*
 * Deletes or renames a path off the main thread and reports the outcome to a listener. Each
 * operation records its name in status, runs the file work on RxJava's io scheduler, then calls
 * notifyCallback on the Android main thread with status, source and target paths. Empty paths skip
 * the background work and notify at once. notifyCallback clears the listener after its first call,
 * so a task reports at most once.
 */
package app.folder;

import android.text.TextUtils;

import app.media.MediaStorage;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * 档案操作任务
 * <p>
 */
public class FileOperationTask implements ResourceController {

    /**
     * delete sets this to "delete" and rename sets it to "rename", both before any early return,
     * so the listener always receives the operation's status.
     */
    public String status = null;

    public String sourcePath;

    public String targetPath;

    public ItemListener callback;

    public FileOperationTask(String sourcePath, String targetPath, ItemListener listener) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.callback = listener;
    }

    @Override
    public void delete() {
        status = "delete";
        if (TextUtils.isEmpty(sourcePath)) {
            notifyCallback();
            return;
        }
        final Single<Boolean> single = Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exceptions are printed and mapped to false, so the Single still emits and the
                // listener is still notified.
                try {
                    File file = new File(sourcePath);
                    return MediaStorage.deleteDirectory(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // Subscribing starts the work; the result is delivered on the main thread, so the listener
        // runs there.
        single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean deleted) {
                // The deletion result is ignored; the listener only learns that the attempt
                // finished.
                notifyCallback();
            }
        });
    }

    @Override
    public void rename() {
        status = "rename";
        if (TextUtils.isEmpty(sourcePath) || TextUtils.isEmpty(targetPath)) {
            notifyCallback();
            return;
        }
        final Single<Boolean> single = Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    File file = new File(sourcePath);
                    File targetFile = new File(targetPath);
                    // Never overwrites: the rename runs only when the source exists and the target
                    // does not, and otherwise the result is false.
                    if (file.exists() && !targetFile.exists()) {
                        return file.renameTo(targetFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean renamed) {
                // A failed rename reaches the listener without a new path, so none is shown.
                if (!renamed) targetPath = null;
                notifyCallback();
            }
        });
    }

    public final void notifyCallback() {
        if (null != callback) {
            callback.onItemReady(status, sourcePath, targetPath);
            // Clearing the reference turns later calls into no-ops and releases the listener.
            callback = null;
        }
    }
}
