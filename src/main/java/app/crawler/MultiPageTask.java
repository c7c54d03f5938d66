/*
 * Downloads images from a post split across numbered pages. countPages fetches the first URL,
 * counts the links in its page-links block and, as a side effect, replaces url with the page's
 * canonical URL. doInBackground then fetches url + "/1" through url + "/N" with the inherited
 * fetchImageUrls and merges their images without duplicates. If any single page fails, everything
 * gathered so far is discarded.
 */
package app.crawler;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.download.MediaItem;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MultiPageTask extends PageTask{
    public static final String TAG = MultiPageTask.class.getSimpleName();

    /**
     * Returns 0 for an empty URL, a failed request, a non-HTML response, a page without the block,
     * or a parse error. This request sends no cookie or referer option.
     */
    public final int countPages(String pageUrl){
        if (TextUtils.isEmpty(pageUrl))
            return 0;

        Document doc = null;
        int pageCount = 0;

        Connection.Response resp = null;
        try {
            Connection connection = Jsoup.connect(!pageUrl.toLowerCase().startsWith("http") ? "https://" + pageUrl : pageUrl).method(Connection.Method.GET).userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.112 Safari/534.30").timeout(30000);
            resp = connection.execute();
        }catch(Exception ex){
            Log.e(TAG, "Parse failed: ");
        }

        if(resp == null)
            return 0;

        // Check if the 'Content-Type' of the response is text/html
        if (TextUtils.isEmpty(resp.contentType())
                || !resp.contentType().contains("text/html"))
        {
            return 0;
        }

        try {


            doc = resp.parse();
            if (doc != null) {

                // format targets: "<div class="page-links">"

                Elements elWrapper = doc.select("div[class=page-links]");
                // The selector compares the whole class attribute, so a div whose class also lists
                // other names is not found; only the first matching div is used.
                if(elWrapper == null || elWrapper.size() == 0)
                    return 0;

                this.pageTitle = doc.title();

                Element elTarget = elWrapper.get(0);
                pageCount = (elTarget.children() == null ? 0 : elTarget.children().size());

                // page count is the number of page links minus one
                pageCount--;
                // Example: a block with four child links yields 3 pages; an empty block gives -1,
                // which is clamped here to 0.
                if(pageCount < 0)
                    pageCount = 0;

                // the canonical URL becomes the base for the page URLs
                Elements elHeader = doc.select("link[rel=canonical]");
                if(elHeader != null && elHeader.size() > 0){
                    Element elSub = elHeader.get(0);

                    // Rewrites the task's url, so later page URLs and each item's source page use
                    // the canonical address; directoryName keeps the value derived from the
                    // original URL.
                    url = elSub.absUrl("href");
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return pageCount;
    }


    @Override
    public List<MediaItem> doInBackground(Void... arg) {
        if (this.listener == null || TextUtils.isEmpty(this.url))
            return null;

        List<String> result = new ArrayList<>();

        // Must run first, because it may replace url before the page URLs below are built from it.
        int pageCount = countPages(url);
        if(pageCount <= 0)
            return null;

        for(int index=1;index<=pageCount;index++){

            List<String> imageUrls = fetchImageUrls(this.url + "/" + index);

            if (imageUrls == null) {
                succeeded = false;
                // A null result makes toImageItems return null, so the pages already merged are
                // dropped.
                result = null;
                break;
            }

            for (String imageUrl : imageUrls)
                if (!result.contains(imageUrl))
                    result.add(imageUrl);

            succeeded = true;

        }

        return toImageItems(result);
    }


    public MultiPageTask(ResultListener listener, String url, long taskId) {
        super(listener, url, taskId);
    }
}
