package downloader;

/**
 * A running download of the selected items, keyed by getId.
 */
public interface DownloadTask {
    void start();

    void cancel();

    long getId();
}
