/*
 * Fetches one page and reports only the images it declares through og:image meta tags, rather than
 * scanning img and anchor elements as the base task does. A non-empty og:description replaces the
 * document title as the page title. Results go through the inherited toImageItems and
 * onPostExecute path, so the listener receives them the same way as from any other task.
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

public class MetaImageTask extends PageTask {
    public static final String TAG = MetaImageTask.class.getSimpleName();

    public MetaImageTask(ResultListener listener, String url, long taskId) {
        super(listener, url, taskId);
    }

    @Override
    public String getParseType() {
        return "url";
    }

    @Override
    public boolean isSortable() {
        // Unlike PageTask, this reports neither sortable nor finished.
        return false;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public String unescapeUrl(String in) {
        // Replaces the base unescaping rather than adding to it, so "x=1&amp;y=2" becomes
        // "x=1&y=2".
        return in.replaceAll("&amp;", "&");
    }

    /**
     * Returns null when there is no listener or URL, when the task is cancelled, when the request
     * throws, or when the response is not HTML; each of these leaves succeeded false.
     */
    @Override
    public List<MediaItem> doInBackground(Void... arg) {
        if (this.listener == null ||

                TextUtils.isEmpty(this.url))
            return null;

        List<String> urls = new ArrayList<>();

        try {

            if (this.cancelled)
                return null;

            Document doc = null;

            Connection.Response resp = null;
            try {
                Connection connection = Jsoup.connect(!url.toLowerCase().startsWith("http") ? "https://" + url : url).method(Connection.Method.GET).userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.112 Safari/534.30").timeout(30000);
                resp = connection.execute();
            }catch(Exception ex){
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

            // If parsing throws, the outer catch prints it and an empty item list is returned with
            // succeeded still false.
            doc = resp.parse();
            if (doc != null) {

                this.pageTitle = doc.title();


                for(Element meta : doc.getElementsByTag("meta")){
                    if (cancelled)
                        return null;

                    String prop = meta.attr("property");
                    if("og:image".equals(prop)){

                        String attr = meta.attr("content");
                        if (!TextUtils.isEmpty(attr)) {
                            attr = unescapeUrl(attr);
                            if (!urls.contains(attr))
                                urls.add(attr);
                        }

                    }else if("og:description".equals(prop)){
                        String attr = meta.attr("content");
                        if (!TextUtils.isEmpty(attr)) {
                            // Each non-empty description overwrites the title, so the last one in
                            // document order wins over doc.title().
                            this.pageTitle = attr;
                        }
                    }

                }

                // Set even when no og:image was found, so a page without one reports success with
                // an empty batch.
                succeeded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return toImageItems(urls);
    }
}
