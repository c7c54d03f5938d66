/*
 * Runs one image-collection job and hands the result to a ResultListener as a MediaBatch. start()
 * runs doInBackground either on the AsyncTask thread pool or directly on the caller's thread.
 * onPostExecute then filters the items, builds the batch, calls the listener and clears the task's
 * references. The base doInBackground fetches one HTML page and gathers image URLs from img,
 * anchor and og:image meta tags, while DirectoryTask lists a local folder and orders its file
 * paths with the static sort helpers. Work loops poll the cancelled flag, and an options Bundle
 * supplies request headers.
 */
package app.crawler;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.download.Download;
import app.download.MediaBatch;
import app.download.MediaItem;
import app.media.ImageUrlUtils;
import util.NumberParser;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.UnsupportedMimeTypeException;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PageTask extends AsyncTask<Void, Void, List<MediaItem>> implements Download {
    public static final String TAG = PageTask.class.getSimpleName();

    public interface ResultListener {
        void onResult(boolean searchSuccessful, MediaBatch batch, String sourceTag);
    }

    public interface SortOrderListener extends ResultListener {
        boolean isReverseOrder(String path, boolean reverseMarker);
    }

    /**
     * True when the URL matches any of the three board checks below; a null URL gives false.
     */
    public final boolean isKnownBoardUrl(){
        if (this.url == null)
            return false;

        return
                (isBeautyBoard(this.url))
                ||
                (isSexBoard(this.url))
                ||
                (isGossipingBoard(this.url))
                    ;
    }

    // A file name with '-' at index 5 sorts by its five-character numeric prefix; all others sort last.
    public static Pair<Integer, String> parseSortKey(String path) {
        File file = new File(path);
        String fileName = file.getName();

        int fileNumber = Integer.MAX_VALUE;
        int sep = fileName.indexOf("-");
        // Example: "00012-cat.jpg" has '-' at index 5 and gets 12; "cat-1.jpg" has it at index 3
        // and keeps Integer.MAX_VALUE, which is also the fallback passed to the parser.
        if (sep == 5)
            fileNumber = NumberParser.parseInt(fileName.substring(0, 5), Integer.MAX_VALUE);

        return new Pair<>(fileNumber, fileName);
    }

    // Descending: by number, then by name length, then by name.
    public static int compareByNumberReverse(String p1, String p2) {
        Pair<Integer, String> fs2 = parseSortKey(p2);
        Pair<Integer, String> fs1 = parseSortKey(p1);

        // The keys are boxed Integers, so equals compares their values where == would compare
        // references outside the small cached range.
        if (!fs1.first.equals(fs2.first))
            return fs2.first - fs1.first;

        // For equal numbers, names of equal length compare in reverse lexical order; otherwise the
        // longer name comes first.
        if (fs1.second.length() == fs2.second.length())
            return fs2.second.compareTo(fs1.second);

        return fs2.second.length() - fs1.second.length();
    }

    // Ascending: by number, then by name length, then by name.
    public static int compareFileNames(String p1, String p2) {
        Pair<Integer, String> fs1 = parseSortKey(p1);
        Pair<Integer, String> fs2 = parseSortKey(p2);

        if (!fs1.first.equals(fs2.first))
            return fs1.first - fs2.first;
        // Example: "00002-b.jpg" sorts before "00010-a.jpg" by number; with equal numbers,
        // "00001-a.jpg" precedes "00001-ab.jpg" because it is shorter.
        if (fs1.second.length() != fs2.second.length())
            return fs1.second.length() - fs2.second.length();

        return fs1.second.compareTo(fs2.second);
    }

    /**
     * Sorts the given list in place and returns nothing, so the caller's list itself is reordered.
     */
    public static void sortFileList(List<String> paths, boolean reverse){
        if(reverse)
            Collections.sort(paths, (String p1, String p2) -> compareByNumberReverse(p1, p2));
        else
            Collections.sort(paths, (String p1, String p2) -> compareFileNames(p1, p2));
    }

    @Override
    public String getParseType() {
        // Checked in the same order as isKnownBoardUrl; any URL that none of the checks matches is
        // treated as a generic "url" page.
        if (isBeautyBoard(url))
            return "ptt_beauty";
        if (isSexBoard(url))
            return "ptt_sex";
        if (isGossipingBoard(url))
            return "ptt_gossiping";

        return "url";
    }

    @Override
    public String getDirectory() {
        // Directory names are capped at 35 characters. This returns null when directoryName is null.
        if(directoryName != null && directoryName.length() > 35)
            return directoryName.substring(0, 35);
        else
            return directoryName;
    }

    /**
     * Set to null in onPostExecute, so a task calls its listener at most once.
     */
    public ResultListener listener;

    /**
     * Volatile because cancel() may run on another thread while the work loops poll this flag; it
     * stops work between elements and suppresses the listener call.
     */
    public volatile boolean cancelled = false;
    /**
     * Passed to the listener by onPostExecute; the tasks set it only after a fetch or directory
     * listing completes.
     */
    public boolean succeeded = false;

    public String url, pageTitle = null;

    // Flags
    public boolean multiPage = false;

    public String pageStart = null;

    /**
     * sourceTag is handed to the listener alongside the batch; nextPageKey and sourceIndex go into
     * the MediaBatch unchanged.
     */
    public String sourceTag = "", nextPageKey = null;
    public int sourceIndex = -1;

    /**
     * Holds per-task settings written through the put methods; fetchImageUrls reads the "cookie"
     * and "referer" keys from it.
     */
    public Bundle options = new Bundle();
    public final long taskId;
    /**
     * Fixed at construction from the URL as it was then, so later changes to url do not move the
     * download directory.
     */
    public final String directoryName;

    public PageTask(ResultListener listener, String url, long taskId) {
        this.listener = listener;
        this.url = url;
        this.taskId = taskId;

        // Known board URLs use their last path segment. Every other URL uses the value from
        // ImageUrlUtils.getHost.
        if(isKnownBoardUrl())
            this.directoryName = lastPathSegment();
        else
            this.directoryName = ImageUrlUtils.getHost(this.url);
    }

    /**
     * Example: "a/b/c" gives "c"; a URL ending in '/' or containing no '/' gives null, which then
     * becomes the directory name.
     */
    public final String lastPathSegment() {
        if (this.url == null)
            return null;

        int slashIndex = this.url.lastIndexOf("/");
        return slashIndex != -1 && slashIndex < this.url.length() - 1 ? this.url.substring(slashIndex + 1) : null;
    }

    /**
     * Fetches one page. A null list from fetchImageUrls (cancelled, failed request or non-HTML
     * page) passes through as a null item list with succeeded false.
     */
    @Override
    public List<MediaItem> doInBackground(Void... arg) {
        if (this.listener == null || TextUtils.isEmpty(this.url))
            return null;

        List<String> result = new ArrayList<>();
        List<String> imageUrls = fetchImageUrls(url);

        if (imageUrls == null) {
            succeeded = false;
            result = null;
        } else {
            for (String imageUrl : imageUrls)
                if (!result.contains(imageUrl))
                    result.add(imageUrl);

            succeeded = true;
        }

        return toImageItems(result);
    }

    @Override
    public void onPostExecute(List<MediaItem> items) {
        super.onPostExecute(items);

        // A cancelled task still reaches the cleanup below but never calls the listener.
        if (listener != null && !cancelled) {

            // Copy the non-null items into a new list before handing them over.
            List<MediaItem> result = new ArrayList<>();

            if (items != null && items.size() > 0) {

                for (MediaItem m : items)
                    if (m != null)
                        result.add(m);

                // The incoming list is emptied once its non-null items are copied; the batch holds
                // only the copy.
                items.clear();
            }

            // When items is null from a failed path, the batch still gets an empty list, so the
            // listener always receives a non-null batch when it is called.
            MediaBatch batch = new MediaBatch(this.taskId, this.pageTitle, result, this.multiPage, this.nextPageKey, this.sourceIndex);

            listener.onResult(succeeded, batch, sourceTag);
        }

        // Clearing runs whether or not the listener was called, so getUrl returns null afterwards
        // and the task is not reusable.
        listener = null;
        url = null;
        pageTitle = null;
    }

    @Override
    public void putString(String key, String value){
        this.options.putString(key, value);
    }
    @Override
    public void putInt(String key, int value){
        this.options.putInt(key, value);
    }
    @Override
    public void putBoolean(String key, boolean value){
        this.options.putBoolean(key, value);
    }

    @Override
    public boolean getBoolean(String key, boolean fallback) {
        return this.options.getBoolean(key, fallback);
    }

    @Override
    public final void start() {
        // On the main thread the work goes to the shared thread pool and onPostExecute later runs
        // back on the main thread. On any other thread both steps run synchronously, so the
        // listener is called on that thread before start returns.
        if(Looper.getMainLooper() == Looper.myLooper())
            this.executeOnExecutor(THREAD_POOL_EXECUTOR);
        else
        {
            List<MediaItem> mediaItems = doInBackground();
            onPostExecute(mediaItems);
        }

    }

    @Override
    public final void cancel() {
        this.cancelled = true;
    }

    @Override
    public final long getId() {
        return this.taskId;
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public final String getUrl() {
        return this.url;
    }

    /**
     * Adds each non-empty URL extracted from the element, after passing it through unescapeUrl,
     * and skips any URL already in out, so insertion order is kept across all calls on the same
     * list. unescapeUrl dispatches to a subclass override when one exists.
     */
    public final void collectImages(Element anchor, String protocol, String host, List<String> out) {

        List<String> imageUrls = ImageUrlUtils.extractImageUrls(protocol, host, anchor);
        if (imageUrls != null && imageUrls.size() > 0) {

            for (String imageUrl : imageUrls) {
                if (!TextUtils.isEmpty(imageUrl)) {
                    String href = unescapeUrl(imageUrl);

                    if (!out.contains(href))
                        out.add(href);

                }
            }
        }
    }

    /**
     * The regex matches a backslash followed by a slash, so "a\/b.jpg" becomes "a/b.jpg".
     */
    public String unescapeUrl(String in) {
        return in.replaceAll("\\\\/", "/");
    }

    /**
     * Returns null when the URL is empty, the task is cancelled, the request fails or the response
     * is not HTML. Otherwise it returns image URLs from img tags, then anchors, then og:image
     * metas, deduplicated in that order.
     */
    public List<String> fetchImageUrls(String pageUrl) {
        if (TextUtils.isEmpty(pageUrl))
            return null;

        List<String> urls = new ArrayList<>();

        try {

            if (this.cancelled)
                return null;

            Document doc = null;

            Connection.Response resp = null;
            try {
                if (!pageUrl.toLowerCase().startsWith("http"))
                    pageUrl = "https://" + pageUrl;

                // The scheme is added before normalizing; if normalizeUrl yields an empty value,
                // no request is made and resp stays null.
                pageUrl = ImageUrlUtils.normalizeUrl(pageUrl);

                if (!TextUtils.isEmpty(pageUrl)) {
                    Connection connection = Jsoup.connect(pageUrl).method(Connection.Method.GET).userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.112 Safari/534.30").timeout(30000);

                    if (this.options.containsKey("cookie"))
                        connection.header("cookie", options.getString("cookie"));

                    if(this.options.containsKey("referer"))
                        connection.referrer(this.options.getString("referer"));

                    resp = connection.execute();
                }
            } catch (UnsupportedMimeTypeException ex) {
                // handled below: the URL may itself be an image
                throw ex;
            }catch(Exception ex){
                // Any other failure while building or running the request ends here and leaves
                // resp null.
                Log.e(TAG, "Parse failed: ");
            }


            if(resp == null)
                return null;

            // Check if the 'Content-Type' of the response is text/html
            if (TextUtils.isEmpty(resp.contentType())
                    || !resp.contentType().contains("text/html"))
            {
                return null;
            }

            // Break the URL into scheme and host for use when resolving image URLs
            String protocol = null;
            String domain = null;
            // If the URI cannot be parsed, protocol and domain stay null and are passed to the
            // extractor as null.
            try {
                URI encodedURI = new URI(pageUrl);

                protocol = encodedURI.getScheme();
                domain = encodedURI.getRawAuthority();
            } catch (Exception e) {
            }

            // An IOException from parsing is caught at the bottom and the still-empty list is
            // returned, so the caller treats it as a success with no images.
            doc = resp.parse();
            if (doc != null) {

                this.pageTitle = doc.title();

                for (Element img : doc.getElementsByTag("img")) {

                    // Break early if the task has been cancelled
                    if (this.cancelled)
                        return null;

                    collectImages(img, protocol, domain, urls);
                }

                for (Element anchor : doc.getElementsByTag("a")) {

                    // Break early if the task has been cancelled
                    if (this.cancelled)
                        return null;

                    collectImages(anchor, protocol, domain, urls);
                }

                for (Element meta : doc.getElementsByTag("meta")) {

                    // Break early if the task has been cancelled
                    if (this.cancelled)
                        return null;

                    String prop = meta.attr("property");
                    if (!"og:image".equals(prop))
                        continue;

                    String attr = meta.attr("content");
                    if (!TextUtils.isEmpty(attr)) {
                        attr = unescapeUrl(attr);
                        if (!urls.contains(attr))
                            urls.add(attr);
                    }

                }
            }

        } catch (org.jsoup.UnsupportedMimeTypeException exp) {
            exp.printStackTrace();

            // The URL itself points to a JPEG image; the item takes the URL as requested, with
            // its scheme.
            if(exp.toString().contains("Mimetype=image/jpeg")) {
                urls.add(pageUrl);
                return urls;
            }

            // Any other unsupported type yields null, which callers count as a failure.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return urls;
    }

    /**
     * Null or empty entries are skipped and do not use up an index, so ["a", "", "b"] yields items
     * numbered 0 and 1; each item records the task's current url as its page.
     */
    public List<MediaItem> toImageItems(List<String> urls) {
        if (urls == null)
            return null;

        List<MediaItem> items = new ArrayList<>();
        int urlIndex = 0;

        for (String entry : urls) {
            if (!TextUtils.isEmpty(entry)) {
                items.add(new MediaItem(urlIndex, this.url, entry, entry, null));
                urlIndex++;
            }
        }

        return items;
    }

    /**
     * Each board check lowercases the URL and looks for the board's path as a substring anywhere
     * in it, so matching ignores case; null gives false.
     */
    public static boolean isBeautyBoard(String url) {
        return url == null ? false : url.toLowerCase().contains("www.ptt.cc/bbs/beauty");
    }

    public static boolean isGossipingBoard(String url) {
        return url == null ? false : url.toLowerCase().contains("www.ptt.cc/bbs/gossiping");
    }

    public static boolean isSexBoard(String url) {
        return url == null ? false : url.toLowerCase().contains("www.ptt.cc/bbs/sex");
    }

    /**
     * Treats url as a local directory path and returns its regular, non-hidden files as items in
     * sorted order.
     */
    public static class DirectoryTask extends PageTask {
        @Override
        public List<MediaItem> doInBackground(Void... arg) {
            if (listener != null && !TextUtils.isEmpty(url)) {
                List<String> paths = new ArrayList<>();
                try {
                    if (cancelled)
                        return null;

                    File directory = new File(url);
                    if (!directory.exists() || !directory.isDirectory())
                        return null;

                    File[] files = directory.listFiles();
                    if (files == null)
                        return null;

                    int length = files.length;
                    // A file whose path contains ".igdrevert" marks the folder for reverse order
                    boolean reverseMarker = false;
                    // Any entry whose absolute path contains the marker is left out of the list,
                    // whether it is a file or a folder; names starting with '.' and entries that
                    // are not regular files are skipped as well.
                    for (int index = 0; index < length; index++) {
                        File file = files[index];
                        String absolutePath = file.getAbsolutePath();
                        if (!TextUtils.isEmpty(absolutePath) && absolutePath.contains(".igdrevert")) {
                            reverseMarker = true;
                        } else {
                            String name = file.getName();
                            if ((TextUtils.isEmpty(name) || !name.startsWith(".")) && file.isFile()
                                    && !TextUtils.isEmpty(absolutePath)) {
                                paths.add(absolutePath);
                            }
                        }
                    }

                    ResultListener current = listener;
                    // A SortOrderListener decides the final order given the marker; any other
                    // listener simply follows the marker.
                    sortFileList(paths, current instanceof SortOrderListener ? ((SortOrderListener) current).isReverseOrder(url, reverseMarker) : reverseMarker);
                    succeeded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Also runs after an exception, so whatever paths were gathered are returned with
                // succeeded still false.
                return toImageItems(paths);
            }
            return null;
        }

        public DirectoryTask(ResultListener listener, String path, long taskId) {
            super(listener, path, taskId);
        }
    }

}
