/*
 * Models one downloadable media entry with its play url, thumbnail, optional direct download url,
 * cookies, selection flag and type tag. The constructor falls back to url when no thumbnail is
 * given and keeps altUrl null unless a non-empty one is passed. buildHeaders gives plain items a
 * Referer header map, while VideoItem and GoogleItem send no headers. VideoItem can split its
 * (title, url) variant pairs into separate items. Items sort by url, with empty urls last.
 */
package app.download;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaItem implements Comparable<MediaItem> {
    public static final String TAG = MediaItem.class.getSimpleName();

    public int id;
    public String referer;

    // 播放Url
    public String url;
    // 封面Url
    public String thumbUrl;
    // Cookies
    public String cookies = null;

    // 可选的下载Url
    public String altUrl = null;
    // 是否选中下载
    public boolean selected = false;

    /**
     * Type tag: "basic" here, replaced by "ig" in VideoItem and "google" in GoogleItem.
     */
    public String type = "basic";

    public MediaItem(int id, String referer, String url, String thumbUrl, String altUrl) {
        this.id = id;
        this.referer = referer;
        this.url = url;
        // Example: thumbUrl "" with url "a.jpg" stores "a.jpg" as the thumbnail, so the thumbnail
        // falls back to the play url.
        if (TextUtils.isEmpty(thumbUrl)) {
            this.thumbUrl = url;
        } else {
            this.thumbUrl = thumbUrl;
        }
        if (!TextUtils.isEmpty(altUrl)) {
            this.altUrl = altUrl;
        }
    }

    public String getReferer() {
        return referer;
    }

    public Map<String, String> buildHeaders() {
        // Returns null, not an empty map, when referer is null or empty, so callers must handle
        // null.
        if (TextUtils.isEmpty(referer)) {
            return null;
        }

        HashMap<String, String> headers = new HashMap<>();

        // If either url or thumbUrl is on i.imgur.com, the map is returned empty with no Referer.
        // For any other url, Referer is set to the stored referer.
        boolean isImgur = (url != null && url.contains("i.imgur.com"))
            || (thumbUrl != null && thumbUrl.contains("i.imgur.com"));
        if (!isImgur) {
            headers.put("Referer", referer);
        }
        return headers;
    }

    public Map<String, String> getRequestHeaders() {
        // Subclasses override both this and buildHeaders to return null.
        return buildHeaders();
    }

    public int getId() {
        return id;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getCookies() {
        return this.cookies;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getAltUrl() {
        return altUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setCookies(String cookies) {
        this.cookies = cookies;
    }

    public void setAltUrl(String altUrl) {
        this.altUrl = altUrl;
    }

    @Override
    public int compareTo(MediaItem mediaItem) {
        // Two empty urls compare equal. An empty url sorts after any other, whichever side it is
        // on. Otherwise plain String order applies.
        if (TextUtils.isEmpty(getUrl()) && TextUtils.isEmpty(mediaItem.getUrl())) {
            return 0;
        } else if (TextUtils.isEmpty(mediaItem.getUrl())) {
            return -1;
        } else if (TextUtils.isEmpty(getUrl())) {
            return 1;
        } else {
            return getUrl().compareTo(mediaItem.getUrl());
        }
    }

    /**
     * Video entry with a title, creation time, like count and an optional private copy of its
     * (title, url) variant pairs.
     */
    public static class VideoItem extends MediaItem {
        /**
         * 点赞数
         */
        public long likeCount;

        /**
         * 创建时间
         */
        public long createdAt;

        /**
         * 显示标题
         */
        public String title;

        /**
         * 变体列表
         */
        public List<Pair<String, String>> variants;

        public VideoItem(int id, String title, String referer, String url, String thumbUrl, String altUrl, long createdAt, long likeCount,
                  List<Pair<String, String>> variants) {
            super(id, referer, url, thumbUrl, altUrl);
            this.title = title;
            this.createdAt = createdAt;
            this.likeCount = likeCount;
            this.type = "ig";
            // The pairs are copied into a new list, so later changes to the caller's list don't
            // reach this item; null leaves variants null.
            if (variants != null) {
                this.variants = new ArrayList<>();
                this.variants.addAll(variants);
            }
        }

        public int getVariantCount() {
            return this.variants != null ? this.variants.size() : 0;
        }

        public String getTitle() {
            return this.title;
        }

        public long getLikeCount() {
            return likeCount;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        /**
         * Turns each (title, url) variant into its own VideoItem that shares id, referer,
         * createdAt and likeCount. Pairs that are null or have an empty part are skipped, so the
         * result can be empty. With no variants, the list holds only this item.
         */
        public List<VideoItem> expandVariants() {
            List<VideoItem> list = new ArrayList<>();
            if (this.variants != null && this.variants.size() != 0) {
                for (Pair<String, String> pair : this.variants) {
                    if (pair != null && !TextUtils.isEmpty(pair.first) && !TextUtils.isEmpty(pair.second)) {
                        String altUrl = null;
                        if (pair.second.toLowerCase().contains("mp4?") || pair.second.toLowerCase().endsWith("mp4")) {
                            altUrl = pair.second;
                        }

                        // The variant url serves as both play url and thumbnail. Passing null
                        // variants makes each new item expand only to itself.
                        VideoItem item = new VideoItem(getId(), pair.first, getReferer(), pair.second, pair.second, altUrl, createdAt,
                            likeCount, null);
                        list.add(item);
                    }
                }
                return list;
            } else {
                // With no variants, the list holds this very item, not a copy.
                list.add(this);
                return list;
            }
        }

        /**
         * Video items send no request headers, not even a Referer.
         */
        @Override
        public Map<String, String> getRequestHeaders() {
            return null;
        }

        @Override
        public Map<String, String> buildHeaders() {
            return null;
        }
    }

    public static class GoogleItem extends MediaItem {
        public GoogleItem(int id, String referer, String url, String thumbUrl, String altUrl) {
            super(id, referer, url, thumbUrl, altUrl);
            this.type = "google";
        }

        /**
         * Google items send no request headers either.
         */
        @Override
        public Map<String, String> getRequestHeaders() {
            return null;
        }

        @Override
        public Map<String, String> buildHeaders() {
            return null;
        }
    }
}
