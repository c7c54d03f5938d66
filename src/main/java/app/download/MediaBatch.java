package app.download;

import java.util.List;

/**
 * A titled group of media items with a target folder, a position and a completion flag.
 */
public class MediaBatch {
    public long id;
    public String title;
    public List<MediaItem> items;
    public boolean complete;
    public String folder;
    public int position;

    public MediaBatch(long id, String title, List<MediaItem> items, boolean complete, String folder, int position) {
        this.id = id;
        this.title = title;
        // The list is stored by reference, so the caller's later changes show up here.
        this.items = items;
        this.complete = complete;
        this.folder = folder;
        this.position = position;
    }

    public List<MediaItem> getItems() {
        return items;
    }

    public String getFolder() {
        return folder;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean matchesId(long requestId) {
        return this.id == requestId;
    }
}
