/*
 * Fetches a web page on the IO dispatcher and pulls the video URL out of its og:video:secure_url
 * meta tag by plain string searching. The result, or null on any failure, goes to the fragment on
 * the main thread. start launches the work in the given lifecycle scope, so the work is cancelled
 * along with that lifecycle.
 */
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
        scope.launch(Dispatchers.Main) {
            val videoUrl = fetchVideoUrl()
            // openVideo is called even when the result is null, so the fragment has to handle a
            // missing URL.
            callback?.openVideo(videoUrl)
        }
    }

    // Reads the content attribute of the page's og:video:secure_url meta tag
    private suspend fun fetchVideoUrl(): String? {
        return withContext(Dispatchers.IO) {
            // A null or empty url returns null without making any request.
            if (url.isNullOrEmpty()) return@withContext null
            var request: HttpRequest? = null
            try {
                request = HttpRequest.get(url)
                // Both timeouts are in milliseconds, so connecting and reading each get 30
                // seconds.
                request?.connectTimeout(30000)
                request?.readTimeout(30000)
                val html = request?.body()
                if (html.isNullOrEmpty()) return@withContext null
                val propertyIndex = html.indexOf("property=\"og:video:secure_url\"")
                if (propertyIndex == -1) return@withContext null
                val beforeProperty = html.substring(0, propertyIndex)
                val tagStartIndex = beforeProperty.lastIndexOf("<")
                if (tagStartIndex == -1) return@withContext null
                val fromProperty = html.substring(propertyIndex)
                // Only tags closed with "/>" are recognised; the search starts at the property, so
                // the first "/>" after it is taken as the end of this tag.
                val tagEndIndex = fromProperty.indexOf("/>")
                if (tagEndIndex == -1) return@withContext null
                val metaTag = fromProperty.substring(0, tagEndIndex)
                val contentIndex = metaTag.indexOf(" content=\"")
                if (contentIndex == -1) return@withContext null
                // The value runs from just past ` content="` (10 characters, hence +10) to the
                // tag's last quote. This means content must be the last quoted attribute before
                // "/>".
                val lastQuoteIndex = metaTag.lastIndexOf("\"")
                if (lastQuoteIndex == -1) return@withContext null
                return@withContext metaTag.substring(contentIndex + 10, lastQuoteIndex)
            } catch (e: HttpRequestException) {
                // Errors are only logged and then fall through to the null return once finally has
                // run.
                Log.e(TAG, "getVideoUrl failed, HttpRequestException: $e")
            } catch (e: Exception) {
                Log.e(TAG, "getVideoUrl failed, Exception: $e")
            } finally {
                // disconnect runs on every path, including the early null returns inside try, and
                // any failure it raises is swallowed.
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
