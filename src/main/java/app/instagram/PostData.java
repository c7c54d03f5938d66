/*
 * Holds one post's parsed fields as public mutable fields with getters, which subclasses such as
 * JsonPostData fill in; every field starts as null or 0, and children stays null unless a sidecar
 * was parsed.
 */
package app.instagram;

import android.text.TextUtils;
import android.util.Pair;

import java.util.List;

public class PostData {
    public String id = null;
    public String displayUrl = null;
    public List<Pair<String, String>> children = null;
    public String thumbnailUrl = null;
    public String videoUrl = null;
    public String shortcode = null;
    public long timestamp = 0L;
    public long likeCount = 0L;

    public List<Pair<String, String>> getChildren() {
        return this.children;
    }

    public String getId() {
        return this.id;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public String getDisplayUrl() {
        return this.displayUrl;
    }

    public long getLikeCount() {
        return this.likeCount;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    /**
     * A post counts as usable only when both the display and thumbnail URLs are non-empty; id and
     * video URL are not checked.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(this.displayUrl) && !TextUtils.isEmpty(this.thumbnailUrl);
    }
}
