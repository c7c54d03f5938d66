/*
 * Builds a PostData from one post's JSON object, reading each field with opt* defaults, so absent
 * keys leave empty strings or zero instead of throwing. The constructor can first unwrap a "node"
 * wrapper, then fills the flat fields, then hands the sidecar children object to parseChildren and
 * the like-preview object to parseLikeCount. Any exception stops parsing silently and keeps
 * whatever fields were already set, so callers check isValid on the result.
 */
package app.instagram;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonPostData extends PostData {
    /**
     * Log tag taken from the superclass, so it reads "PostData" rather than this class's name.
     */
    public static final String TAG = PostData.class.getSimpleName();

    /**
     * hasNodeTag says the post sits under a "node" key, and resolveChildren controls whether
     * carousel children are parsed. A null mediaNode or a missing node leaves every field at its
     * PostData default.
     */
    public JsonPostData(JSONObject mediaNode, boolean hasNodeTag, boolean resolveChildren) {
        if (mediaNode != null) {
            try {
                JSONObject node;
                if (hasNodeTag) {
                    node = mediaNode.optJSONObject("node");
                } else {
                    node = mediaNode;
                }
                if (node != null) {
                    this.shortcode = node.optString("shortcode", "");
                    this.id = node.optString("id", "");
                    this.displayUrl = node.optString("display_url", "");
                    this.thumbnailUrl = node.optString("thumbnail_src", "");
                    // Falls back to the full display URL when no thumbnail is given, so isValid
                    // then depends only on display_url.
                    if (TextUtils.isEmpty(this.thumbnailUrl)) {
                        this.thumbnailUrl = this.displayUrl;
                    }
                    // Converts seconds to milliseconds, e.g. 1500000000 becomes 1500000000000; a
                    // missing timestamp stays 0.
                    this.timestamp = node.optLong("taken_at_timestamp", 0L) * 1000L;

                    boolean isVideo = node.optBoolean("is_video", false);
                    if (isVideo) {
                        // Without a direct video_url, the post page URL built from the shortcode
                        // is used instead; with neither, videoUrl stays null.
                        if (node.has("video_url")) {
                            this.videoUrl = node.optString("video_url", "");
                        } else if (!TextUtils.isEmpty(this.shortcode)) {
                            this.videoUrl = String.format("https://www.instagram.com/p/%s/", this.shortcode);
                        }
                    }
                    // Runs after the video branch so that parseChildren can replace videoUrl with
                    // the first child's video.
                    if (resolveChildren && node.has("edge_sidecar_to_children")) {
                        parseChildren(node.getJSONObject("edge_sidecar_to_children"));
                    }
                    if (node.has("edge_media_preview_like")) {
                        parseLikeCount(node.getJSONObject("edge_media_preview_like"));
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds children as (id, media URL) pairs, one per edge, using video_url for video children
     * and display_url otherwise; a video in the first edge also becomes the post's videoUrl. A
     * child edge without a node ends the loop early and keeps only the pairs added before it, and
     * a later exception likewise keeps the partial list.
     */
    public void parseChildren(JSONObject childrenRoot) {
        if (childrenRoot != null) {
            this.children = new ArrayList<>();
            try {
                JSONArray childEdges = childrenRoot.optJSONArray("edges");
                if (childEdges != null) {
                    int childSize = childEdges.length();
                    for (int index = 0; index < childSize; index++) {
                        // getJSONObject throws when an entry is not an object, which the catch
                        // below turns into a partial list.
                        JSONObject childNode = childEdges.getJSONObject(index).optJSONObject("node");
                        if (childNode == null) {
                            return;
                        }
                        if (childNode.optBoolean("is_video", false)) {

                            String videoUrl = childNode.optString("video_url");
                            if (index == 0) {
                                this.videoUrl = videoUrl;
                            }
                            this.children.add(new Pair<>(childNode.optString("id"), videoUrl));
                        } else {
                            this.children.add(new Pair<>(childNode.optString("id"), childNode.optString("display_url")));
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * A missing count leaves 0; a null likeRoot throws inside the try and leaves likeCount
     * unchanged.
     */
    public final void parseLikeCount(JSONObject likeRoot) {
        try {
            this.likeCount = likeRoot.optLong("count", 0L);
        } catch (Exception e) {
        }
    }
}
