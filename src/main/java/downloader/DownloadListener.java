package downloader;

/**
 * Called on the main thread with the task's id.
 */
public interface DownloadListener {
    /**
     * @param progress the number of items handled so far, written or failed
     */
    void onDownloadProgress(int progress, long id);

    /**
     * @param success every item was written
     * @param code    the number of items that failed
     * @param total   the number of items written
     */
    void onDownloadDone(boolean success, int code, int total, long id);
}
