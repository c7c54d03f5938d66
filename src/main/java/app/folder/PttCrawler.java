/*
 * Crawls the PTT Beauty board's listing pages and collects tagged articles into the inherited
 * items list. fetchItems loops over at most eight pages. Each fetchArticles call downloads the
 * current boardUrl, advances boardUrl to the paging-bar link and returns that page's matching
 * articles. Articles are de-duplicated by link across pages, appended to items under the object's
 * lock, and success records whether any page was read. Since boardUrl is kept between calls, a
 * second fetchItems continues from where the previous one stopped.
 */
package app.folder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.media.ImageUrlUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 批踢踢 Beauty 版爬虫
 * <p>
 */

public class PttCrawler extends PopularTask.BasePopularTask {

    public final static String TAG = PttCrawler.class.getSimpleName();

    public String boardUrl;

    public PttCrawler(Context context, PopularTask.PopularCallback callback) {
        super(context, callback);

        // Starting page; fetchArticles overwrites it with the next page's URL after each parsed
        // page.
        this.boardUrl = "https://www.ptt.cc/bbs/Beauty/index.html";
    }

    @Override
    public void fetchItems() {
        // number of pages
        int pages = 8;
        List<String> exclusiveList = new ArrayList<>();
        List<PopularTask.PopularItem> fetchedItems = new ArrayList<>();
        boolean fetched = false;

        // Stops after eight passes or once boardUrl is empty; a page that fails to download leaves
        // boardUrl unchanged, so the same page is tried again on the next pass.
        while (pages-- > 0 && !TextUtils.isEmpty(boardUrl)) {
            // Checked before each page request; returning here discards everything collected so
            // far and leaves items and success untouched.
            if (cancelled) {
                // canceled
                return;
            }
            final List<PopularTask.PopularItem> list = fetchArticles();
            if (null != list) {
                fetched = true;
                for (PopularTask.PopularItem item : list) {
                    // exclusiveList holds every article link kept so far, so the first occurrence
                    // across all pages wins.
                    if (null != item &&
                        !TextUtils.isEmpty(item.getLink()) &&
                        !exclusiveList.contains(item.getLink())) {
                        fetchedItems.add(item);
                        exclusiveList.add(item.getLink());
                    }
                }
            }
        }
        // Items are appended in one batch under this object's lock, after all pages are crawled.
        synchronized (this) {
            for (PopularTask.PopularItem item : fetchedItems) {
                items.add(item);
            }
        }
        fetchedItems.clear();
        exclusiveList.clear();

        // Fails only when no page could be read; a read board with no tagged article succeeds.
        success = fetched;
    }

    /**
     * get next page
     */
    public final String findNextPageUrl(org.jsoup.nodes.Document doc) {
        // The second anchor in the first paging group is taken as the next URL; with four paging
        // links, index 1 is used, and fewer than two yields null.
        final Elements pagingGroups = doc.select("div[class=btn-group btn-group-paging]");
        if (pagingGroups == null || pagingGroups.size() < 1 || null == pagingGroups.get(0)) {
            return null;
        }
        final Elements pagingLinks = pagingGroups.get(0).select("a");
        if (pagingLinks != null && pagingLinks.size() >= 2 && pagingLinks.get(1) != null) {
            return pagingLinks.get(1).attr("href");
        } else {
            return null;
        }
    }

    /**
     * parse the articles whose title starts with one of the keywords
     */
    public final List<PopularTask.PopularItem> parseArticles(org.jsoup.nodes.Document doc, String scheme, String host){
        List<PopularTask.PopularItem> items = new ArrayList<>();

        Elements articles = doc.select("div[class=r-ent]");
        if (articles == null) {
            return null;
        }

        // Each kept entry is prepended, so the returned list reverses the page order: entries A,
        // B, C come back as C, B, A.
        for (Element entry : articles) {
            // The text of the nrec span becomes the item's share text, and stays empty when the
            // entry has none.
            final Elements shareDiv = entry.select("div[class=nrec] > span");
            String share = "";
            if (shareDiv != null && shareDiv.size() >= 1) {
                share = shareDiv.get(0).text();
            }
            final Elements titleDiv = entry.select("div[class=title] > a");
            if (titleDiv != null && titleDiv.size() >= 1) {
                final Element titleDivLink = titleDiv.get(0);
                String title = titleDivLink.text();
                String link = titleDivLink.attr("href");
                // Entries lacking title text or an href are skipped.
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(link)) {
                    continue;
                }

                boolean tagged = false;
                // Only titles that begin with one of these bracketed tags are kept; a title that
                // merely contains a tag later, such as "Re: [正妹] x", is skipped.
                String[] tags = {"[正妹]", "[帥哥]", "[神人]", "[挑戰]", "[美女]"};
                for (String tag : tags) {
                    if (title.startsWith(tag)) {
                        tagged = true;
                        break;
                    }
                }
                if (!tagged) {
                    continue;
                }

                // The href is passed with this page's scheme and host to ImageUrlUtils.resolveUrl,
                // and the entry is dropped if that returns empty.
                String uri = ImageUrlUtils.resolveUrl(link, scheme, host);
                if (!TextUtils.isEmpty(uri)) {
                    // insert item in header always
                    items.add(0, new PopularTask.PopularItem(title, share, uri));
                }
            }
        }

        return items;
    }

    /**
     * 爬虫任务：抓取当前页的文章列表
     */
    public final List<PopularTask.PopularItem> fetchArticles() {
        Connection.Response res;
        String url = boardUrl;

        try {
            // Adds a scheme only when the URL lacks one; anything starting with "http", https
            // included, is left alone.
            if (!url.toLowerCase().startsWith("http")) {
                url = "https://" + url;
            }
            url = ImageUrlUtils.normalizeUrl(url);
            if (!TextUtils.isEmpty(url)) {
                // A GET request with a fixed browser user agent, a 5000 ms timeout and the over18
                // cookie.
                res = Jsoup.connect(url)
                        .method(Connection.Method.GET)
                        .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.112 Safari/534.30")
                        .timeout(5000)
                        .header("cookie", "over18=1")
                        .execute();
            } else {
                res = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Parse failed: ");
            res = null;
        }
        // Download failures and non-HTML responses give null, which fetchItems treats as an unread
        // page.
        if (null == res ||
                TextUtils.isEmpty(res.contentType()) ||
                !res.contentType().contains("text/html")) {
            return null;
        }

        String scheme = null;
        String host = null;
        // If the URL cannot be parsed, scheme and host stay null and are passed on as such.
        try {
            URI uri = new URI(url);
            scheme = uri.getScheme();
            host = uri.getHost();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        List<PopularTask.PopularItem> items = null;
        try {
            final org.jsoup.nodes.Document doc = res.parse();
            if (null != doc) {
                // boardUrl advances before articles are parsed, so if parsing this page throws,
                // the next pass still moves on to the following page.
                boardUrl = ImageUrlUtils.resolveUrl(findNextPageUrl(doc), scheme, host);
                items = parseArticles(doc, scheme, host);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return items;
    }
}
