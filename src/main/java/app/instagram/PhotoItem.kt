/*
 * Copies a post's id, display URL, thumbnail URL and video URL out of one media JSON object into
 * the fields inherited from PostData. A key that is missing or empty leaves its field as it was,
 * and any exception is swallowed, so fields not reached before the failure also stay as they were.
 */
package app.instagram

import org.json.JSONObject

class PhotoItem(photoObject: JSONObject) : PostData() {

    init {
        try {
            this.id = photoObject.optString("id", "")
            // Only the text before the first underscore is kept as the id, e.g. "123_456" becomes
            // "123"; an id without an underscore is kept whole.
            val idParts = this.id!!.split("_")
            this.id = idParts[0]
            val imageVersions = photoObject.optJSONObject("image_versions2")
            if (imageVersions != null) {
                val candidates = imageVersions.optJSONArray("candidates")
                if (candidates != null) {
                    val len = candidates.length()
                    if (len > 0) {
                        // The first candidate becomes displayUrl and the last becomes
                        // thumbnailUrl, so a single candidate fills both with the same URL.
                        var url = candidates.getJSONObject(0).optString("url", "")
                        if (url.isNotEmpty()) {
                            this.displayUrl = url
                        }

                        url = candidates.getJSONObject(len - 1).optString("url", "")
                        if (url.isNotEmpty()) {
                            this.thumbnailUrl = url
                        }
                    }
                }
            }
            val versions = photoObject.optJSONArray("video_versions")
            if (versions != null && versions.length() > 0) {
                // Only the first video version is read; the remaining entries are ignored.
                val url = versions.getJSONObject(0).optString("url", "")
                if (url.isNotEmpty()) {
                    this.videoUrl = url
                }
            }
        } catch (ignored: Exception) { }
    }

    companion object {
        private val TAG = PhotoItem::class.java.simpleName
    }
}
