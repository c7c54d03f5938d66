package app.viewer

import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import com.github.kevinsawicki.http.HttpRequest
import com.github.kevinsawicki.http.HttpRequest.HttpRequestException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GetVideoUrlTask(private val callback: ImagePageFragment?,
                      private val scope: LifecycleCoroutineScope, private val url: String?) {

    fun start() {
        // Runs on Main so openVideo is called on the UI thread. It receives null on any failure or
        // missing tag.
        scope.launch(Dispatchers.Main) {
            val videoUrl = fetchVideoUrl()
            callback?.openVideo(videoUrl)
        }
    }

    // Reads the content attribute of the page's og:video:secure_url meta tag
    private suspend fun fetchVideoUrl(): String? {
        return withContext(Dispatchers.IO) {
            if (url.isNullOrEmpty()) return@withContext null
            var request: HttpRequest? = null
            try {
                request = HttpRequest.get(url)
                request?.connectTimeout(30000)
                request?.readTimeout(30000)
                val html = request?.body()
                if (html.isNullOrEmpty()) return@withContext null
                // The tag must contain property, then content, then "/>". A "<" must precede
                // property, and the value runs from content=" to the last quote before "/>".
                val hrefIndex1 = html.indexOf("property=\"og:video:secure_url\"")
                if (hrefIndex1 == -1) return@withContext null
                val hrefString = html.substring(0, hrefIndex1)
                val hrefIndex2 = hrefString.lastIndexOf("<")
                if (hrefIndex2 == -1) return@withContext null
                val videoUrlHtml = html.substring(hrefIndex1)
                val videoUrlHrefIndex1 = videoUrlHtml.indexOf("/>")
                if (videoUrlHrefIndex1 == -1) return@withContext null
                val videoUrlHref = videoUrlHtml.substring(0, videoUrlHrefIndex1)
                val videoUrlHrefIndex2 = videoUrlHref.indexOf(" content=\"")
                if (videoUrlHrefIndex2 == -1) return@withContext null
                val videoUrlHrefIndex3 = videoUrlHref.lastIndexOf("\"")
                if (videoUrlHrefIndex3 == -1) return@withContext null
                // The offset 10 is the length of ` content="` (space, seven letters, '=', quote).
                return@withContext videoUrlHref.substring(videoUrlHrefIndex2 + 10, videoUrlHrefIndex3)
            } catch (e: HttpRequestException) {
                Log.e(TAG, "getVideoUrl failed, HttpRequestException: $e")
            } catch (e: Exception) {
                Log.e(TAG, "getVideoUrl failed, Exception: $e")
            } finally {
                // In finally, so the connection is released on every path, including the early
                // null returns.
                try {
                    request?.disconnect()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return@withContext null
        }
    }

    companion object {
        private val TAG = GetVideoUrlTask::class.java.simpleName
    }
}
