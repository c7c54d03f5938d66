package app.download;

import java.util.List;

/**
 * A titled group of media items with the key of the next page, a position and whether it continues
 * an earlier batch.
 */
public class MediaBatch {
    public long id;
    public String title;
    public List<MediaItem> items;
    public boolean continuation;
    public String nextPageKey;
    public int position;

    public MediaBatch(long id, String title, List<MediaItem> items, boolean continuation, String nextPageKey, int position) {
        this.id = id;
        this.title = title;
        // The list is stored by reference, so the caller's later changes show up here.
        this.items = items;
        this.continuation = continuation;
        this.nextPageKey = nextPageKey;
        this.position = position;
    }

    public List<MediaItem> getItems() {
        return items;
    }

    public String getNextPageKey() {
        return nextPageKey;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public boolean isContinuation() {
        return continuation;
    }

    public boolean matchesId(long requestId) {
        return this.id == requestId;
    }
}
