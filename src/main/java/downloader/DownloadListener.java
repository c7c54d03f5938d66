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
     * @param failedCount  the number of items that failed
     * @param writtenCount the number of items written
     */
    void onDownloadDone(boolean success, int failedCount, int writtenCount, long id);
}
