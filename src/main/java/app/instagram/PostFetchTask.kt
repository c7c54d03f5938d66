/*
 * Fetches a post page with Jsoup and, for HTML responses, turns it into a list of MediaItem.
 * doInBackground first reads meta tags for og:image URLs and a page title, then tries three
 * embedded JSON shapes in a fixed order: a payload tied to the post's shortcode,
 * window._sharedData, then a {"graphql": object. It returns the first non-empty result. Each
 * extractor cuts a JSON string out of the serialized HTML between a start marker and a closing
 * script marker and passes it to a parser that builds VideoItems. If all three come back empty,
 * the first "display_src" value in the raw HTML is added to the og:image URLs, and the combined
 * list goes to toImageItems.
 */
package app.instagram

import android.text.TextUtils
import android.util.Log
import app.crawler.PageTask
import app.download.CallableRegistry
import app.download.MediaItem
import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.util.Locale

class PostFetchTask(listener: PageTask.ResultListener, url: String, taskId: Long) :
    PageTask(listener, url, taskId) {

    override fun getParseType(): String {
        return "ig_url"
    }

    /**
     * This task never reports itself as sortable or finished.
     */
    override fun isSortable(): Boolean {
        return false
    }

    override fun isFinished(): Boolean {
        return false
    }

    /**
     * Returns null when there is no listener, the URL is empty, the task is cancelled, the
     * connection fails, the response is not HTML, or any exception is thrown. Cancellation is
     * checked before connecting and again for each meta tag.
     */
    override fun doInBackground(vararg params: Void?): List<MediaItem>? {
        if (this.listener != null && !TextUtils.isEmpty(this.url)) {
            val imageSrcList = mutableListOf<String>()
            try {
                if (this.cancelled) {
                    return null
                }
                val connectResult = try {
                    val lowerUrl = this.url.lowercase(Locale.ROOT)
                    // Keep the original casing; only prepend a scheme when it is missing
                    val urlToUse = if (!lowerUrl.startsWith("http")) "https://${this.url}" else this.url
                    var connection = Jsoup.connect(urlToUse).method(Connection.Method.GET)
                        .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.112 Safari/534.30")
                        .timeout(30000)
                    // The cookie header is sent only when the registry returns a non-empty value;
                    // otherwise the request goes out without one.
                    val cookie = CallableRegistry.getInstance().resolveCookie()
                    if (!cookie.isNullOrEmpty()) {
                        connection = connection.header("cookie", cookie)
                    }
                    connection.execute()
                } catch (e: Exception) {
                    Log.e(TAG, "Parse failed: ")
                    null
                }
                if (connectResult == null) {
                    return null
                }
                // Only responses whose content type contains "text/html" are parsed; any other
                // type falls through to the final null.
                if (!TextUtils.isEmpty(connectResult.contentType()) && connectResult.contentType()!!
                        .contains("text/html")
                ) {
                    val document = connectResult.parse()
                    if (document != null) {
                        // The document title is only a first guess; an og:description containing a
                        // handle replaces it below.
                        pageTitle = document.title()
                        for (element in document.getElementsByTag("meta")) {
                            if (this.cancelled) {
                                return null
                            }
                            // og:image URLs are unescaped and added only once each, in the order
                            // they appear; they are used only by the raw-HTML fallback at the end.
                            if ("og:image" == element.attr("property")) {
                                val content = element.attr("content")
                                if (!TextUtils.isEmpty(content)) {
                                    val imageUrl = unescapeUrl(content)
                                    if (!imageSrcList.contains(imageUrl)) {
                                        imageSrcList.add(imageUrl)
                                    }
                                }
                            }
                            if ("og:description" == element.attr("property")) {
                                val description = element.attr("content")
                                if (!TextUtils.isEmpty(description)) {
                                    // The title becomes the text between the first "@" and the
                                    // next space, e.g. "Photo by @user on ..." gives "user". If no
                                    // space follows the handle, the title is left unchanged.
                                    val atIndex = description.indexOf("@")
                                    if (atIndex != -1) {
                                        val afterAt = description.substring(atIndex + 1)
                                        val spaceIndex = afterAt.indexOf(" ")
                                        if (spaceIndex != -1) {
                                            pageTitle = afterAt.substring(0, spaceIndex)
                                        }
                                    }
                                }
                            }
                        }

                        // The order matters: the first parser that returns a non-empty list wins,
                        // and the later parsers are never run.
                        val shortcodeItems = parseShortcodeDocument(document)
                        if (shortcodeItems != null && shortcodeItems.isNotEmpty()) {
                            succeeded = true
                            return shortcodeItems
                        }

                        val sharedDataItems = parseSharedDataDocument(document)
                        if (sharedDataItems != null && sharedDataItems.isNotEmpty()) {
                            succeeded = true
                            return sharedDataItems
                        }

                        val graphqlItems = parseGraphqlDocument(document)
                        if (graphqlItems != null && graphqlItems.isNotEmpty()) {
                            succeeded = true
                            return graphqlItems
                        }
                        // Only the first occurrence of each marker is used; the loop reads every
                        // entry in the markers array, which currently holds one.
                        val html = document.toString()
                        val markers =
                            arrayOf("\"display_src\":\"")
                        for (marker in markers) {
                            val markerIndex = html.indexOf(marker)
                            if (markerIndex > -1) {
                                val afterMarker = html.substring(markerIndex + marker.length)
                                val quoteIndex = afterMarker.indexOf("\"")
                                if (quoteIndex > -1) {
                                    val displaySrc = afterMarker.substring(0, quoteIndex)
                                    if (!TextUtils.isEmpty(displaySrc)) {
                                        val imageUrl = unescapeUrl(displaySrc)
                                        if (!imageSrcList.contains(imageUrl)) {
                                            imageSrcList.add(imageUrl)
                                        }
                                    }
                                }
                            }
                        }
                        // succeeded is set even when no image URL was found, so an empty result
                        // still counts as handled.
                        succeeded = true
                        return toImageItems(imageSrcList)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * The slice starts at the marker itself because the JSON object begins there; it stops before
     * ");</script>", so "x({"graphql":{...}});</script>" yields {"graphql":{...}}.
     */
    fun parseGraphqlDocument(document: Document): List<MediaItem>? {
        val docStr = document.toString()
        val marker = "{\"graphql\":"
        val startIdx = docStr.indexOf(marker)
        if (startIdx == -1) return null

        val fromGraphql = docStr.substring(startIdx)
        val endMarker = ");</script>"
        val endIdx = fromGraphql.indexOf(endMarker)
        if (endIdx == -1) return null

        val jsonStr = fromGraphql.substring(0, endIdx)
        return parseGraphqlJson(jsonStr)
    }

    /**
     * Returns null when graphql or shortcode_media is missing. Each valid sidecar child becomes
     * its own item, and it receives the post-level timestamp and like count. Invalid children are
     * skipped without using up a batch id, so ids stay contiguous from 0.
     */
    fun parseGraphqlJson(jsonStr: String): List<MediaItem>? {
        val data = mutableListOf<MediaItem>()
        var postData: PostData? = null
        try {
            val root = JSONObject(jsonStr)
            val graphql = root.optJSONObject("graphql") ?: return null
            val media = graphql.optJSONObject("shortcode_media") ?: return null
            postData = JsonPostData(media, false, false)

            val sidecar = media.optJSONObject("edge_sidecar_to_children")
            if (sidecar != null) {
                val edges = sidecar.optJSONArray("edges")
                if (edges != null && edges.length() > 0) {
                    var batchId = 0
                    for (i in 0 until edges.length()) {
                        val edge = edges.getJSONObject(i)
                        val node = JsonPostData(edge, true, false)
                        if (node.isValid) {
                            val v = MediaItem.VideoItem(
                                batchId++,
                                node.id,
                                null,
                                node.displayUrl,
                                node.thumbnailUrl,
                                node.videoUrl,
                                postData.timestamp,
                                postData.likeCount,
                                node.children
                            )
                            data.add(v)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // do nothing
        }
        // When there is no sidecar, no valid child, or an exception occurred after the post was
        // read, the post itself becomes a single item with batch id 0. If the JSON could not be
        // parsed at all, the list comes back empty.
        if (data.size == 0 && postData != null) {
            val v = MediaItem.VideoItem(
                0,
                postData.id,
                null,
                postData.displayUrl,
                postData.thumbnailUrl,
                postData.videoUrl,
                postData.timestamp,
                postData.likeCount,
                postData.children
            )
            data.add(v)
        }
        return data
    }

    fun parseShortcodeDocument(document: Document): List<MediaItem>? {
        var urlStr = url.split("?")[0]
        if (urlStr.endsWith("/")) urlStr = urlStr.substring(0, urlStr.length - 1)
        val lastIdx = urlStr.lastIndexOf("/")
        if (lastIdx == -1) return null

        val shortcodeId = urlStr.substring(lastIdx + 1)
        val marker = "'/p/$shortcodeId/'" + ","
        val docStr = document.toString()
        val startIdx = docStr.indexOf(marker)
        if (startIdx == -1) return null

        // The marker is excluded, so the JSON starts right after the comma and ends before
        // ");</script>".
        val fromShortcode = docStr.substring(startIdx + marker.length)
        val endMarker = ");</script>"
        val endIdx = fromShortcode.indexOf(endMarker)
        if (endIdx == -1) return null

        val json = fromShortcode.substring(0, endIdx)
        return parseItemsJson(json)
    }

    /**
     * Only the first entry of "items" is read; a missing or empty array returns null. A parse
     * failure partway through returns the items already added, and an empty carousel array returns
     * an empty list.
     */
    fun parseItemsJson(jsonStr: String): List<MediaItem>? {
        val data = mutableListOf<MediaItem>()
        try {
            val dataObj = JSONObject(jsonStr)
            val itemArr = dataObj.optJSONArray("items")
            if (itemArr == null || itemArr.length() == 0) return null
            val item = itemArr.getJSONObject(0)

            // taken_at is converted from seconds to milliseconds, e.g. 1600000000 becomes
            // 1600000000000; a missing value gives 0.
            val timestamp = item.optLong("taken_at", 0L) * 1000
            val likeCount = item.optLong("like_count", 0L)

            val carousel = item.optJSONArray("carousel_media")
            if (carousel != null) {
                // As with the sidecar children, valid entries get batch ids 0..n-1.
                var batchId = 0
                // Carousel entries are read with PhotoItem, so their children field is always
                // null, and every entry shares the parent's timestamp and like count.
                for (i in 0 until carousel.length()) {
                    val sub = carousel.getJSONObject(i)
                    val node = PhotoItem(sub)
                    if (node.isValid) {
                        val v = MediaItem.VideoItem(
                            batchId++,
                            node.id,
                            null,
                            node.displayUrl,
                            node.thumbnailUrl,
                            node.videoUrl,
                            timestamp,
                            likeCount,
                            null
                        )
                        data.add(v)
                    }
                }
            } else {
                // Without a carousel, the item is treated as a single photo or video with batch id
                // 0.
                val node = PhotoItem(item)
                if (node.isValid) {
                    val v = MediaItem.VideoItem(
                        0,
                        node.id,
                        null,
                        node.displayUrl,
                        node.thumbnailUrl,
                        node.videoUrl,
                        timestamp,
                        likeCount,
                        null
                    )
                    data.add(v)
                }
            }
        } catch (e: Exception) {
            // do nothing
        }
        return data
    }

    /**
     * Unlike the other extractors, this one ends at ";</script>" because the assignment is not
     * wrapped in a call, and the slice starts after the marker.
     */
    fun parseSharedDataDocument(document: Document): List<MediaItem>? {
        val docStr = document.toString()
        val marker = "window._sharedData = "
        val startIdx = docStr.indexOf(marker)
        if (startIdx == -1) return null

        val fromSharedData = docStr.substring(startIdx + marker.length)
        val endMarker = ";</script>"
        val endIdx = fromSharedData.indexOf(endMarker)
        if (endIdx == -1) return null

        val jsonStr = fromSharedData.substring(0, endIdx)
        return parseEntryDataJson(jsonStr)
    }

    /**
     * The path to the media object is entry_data.PostPage[0].graphql.shortcode_media, and any
     * missing step returns null. After that, the children and fallback handling matches
     * parseGraphqlJson.
     */
    fun parseEntryDataJson(jsonStr: String): List<MediaItem>? {
        val data = mutableListOf<MediaItem>()
        var postData: PostData? = null
        try {
            val root = JSONObject(jsonStr)
            val entryData = root.optJSONObject("entry_data") ?: return null
            val postPageArr = entryData.optJSONArray("PostPage")
            if (postPageArr == null || postPageArr.length() == 0) return null
            val page = postPageArr.optJSONObject(0) ?: return null
            val graphql = page.optJSONObject("graphql") ?: return null
            val media = graphql.optJSONObject("shortcode_media") ?: return null
            postData = JsonPostData(media, false, false)

            val sidecar = media.optJSONObject("edge_sidecar_to_children")
            if (sidecar != null) {
                val edges = sidecar.optJSONArray("edges")
                if (edges != null && edges.length() > 0) {
                    var batchId = 0
                    for (i in 0 until edges.length()) {
                        val edge = edges.getJSONObject(i)
                        val node = JsonPostData(edge, true, false)
                        if (node.isValid) {
                            val v = MediaItem.VideoItem(
                                batchId++,
                                node.id,
                                null,
                                node.displayUrl,
                                node.thumbnailUrl,
                                node.videoUrl,
                                postData.timestamp,
                                postData.likeCount,
                                node.children
                            )
                            data.add(v)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // do nothing
        }
        if (data.size == 0 && postData != null) {
            val v = MediaItem.VideoItem(
                0,
                postData.id,
                null,
                postData.displayUrl,
                postData.thumbnailUrl,
                postData.videoUrl,
                postData.timestamp,
                postData.likeCount,
                postData.children
            )
            data.add(v)
        }
        return data
    }

    companion object {
        private val TAG = PostFetchTask::class.java.simpleName
    }
}
