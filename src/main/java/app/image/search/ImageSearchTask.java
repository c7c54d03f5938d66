/*
 * Builds a paged image search request for the query text held in url, fetches it with Jsoup, and
 * turns the reply into MediaItem entries that pair a full-size URL with a thumbnail URL.
 * doInBackground calls fetchImages and retries once when the first attempt gives null or nothing.
 * fetchImages tries the grid markup first and falls back to regex scanning of the page text. Both
 * parsers number items from offset, and both set nextPageKey to the next page start only when
 * exactly 100 entries were seen. ImageLink cleans each URL pair and drops pairs where either side
 * ends up empty.
 */
package app.image.search;

import android.text.TextUtils;

import app.crawler.PageTask;
import app.download.MediaItem;
import app.media.ImageUrlUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.NumberParser;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class ImageSearchTask extends PageTask {

    /**
     * Pool of values sent as the vet query parameter; pickVetToken chooses one per request.
     */
    public static final String[] vetTokens = new String[]{
            "10ahUKEwjj7cjXo7LnAhWM7GEKHbX4BXwQuT0ITCgB.V3E2XqPmEYzZhwO18ZfgBw.i",
            "10ahUKEwjAyLDgo7LnAhWX-2EKHaDjDvkQuT0ITCgB.aXE2XoDwLpf3hwOgx7vIDw.i",
            "10ahUKEwjz0Mbmo7LnAhUEUd4KHa7xBA0QuT0ITCgB.dnE2XvO9K4Si-Qau45No.i",
            "10ahUKEwi2oaXto7LnAhWKFogKHXxQCoMQuT0ITCgB.hHE2XrbPM4qtoAT8oKmYCA.i",
            "10ahUKEwj61PTyo7LnAhUTPnAKHdPMCs0QuT0ITCgB.kHE2XvrMJpP8wAPTmavoDA.i",
            "10ahUKEwi0ob6lm7LnAhWPSJQKHQEMDMoQuT0ITCgB.img2XrS0L4-R0QSBmLDQDA.i",
            "10ahUKEwjNhr_4o7LnAhXafXAKHR8ZB2AQuT0ITCgB.nHE2Xs3IFNr7wQOfspyABg.i",
            "10ahUKEwiEjZD-o7LnAhWYHXAKHRT9DxMQuT0ITCgB.qHE2XoSZCZi7wAOU-r-YAQ.i",
            "10ahUKEwjP74iDpLLnAhXKaN4KHQt3ACYQuT0ITCgB.snE2Xs_OH8rR-QaL7oGwAg.i",
            "10ahUKEwjTjb-MpLLnAhVQE4gKHWm_AJ4QuT0ITCgB.xnE2XtOSEdCmoATp_oLwCQ.i",
            "10ahUKEwj1wZeTpLLnAhWD7GEKHbdkCj0QuT0ITCgB.1HE2XvWHE4PZhwO3yanoAw.i"
    };
    /**
     * Group 1 captures the quoted text after a `[1,[0,"…",["` sequence; parseScriptImages treats
     * each capture as a thumbnail URL.
     */
    public static final Pattern smallImagePattern = Pattern.compile("\\[1,\\[0,\".+\",\\[\"(.*?)\"");// 縮圖列表
    /**
     * Group 1 captures a quoted string at the start of a line that is followed by two integers and
     * a closing bracket; these are taken as full-size URLs and paired with the thumbnail captures
     * by position.
     */
    public static final Pattern bigImagePattern = Pattern.compile("\\n,\\[\"(.+?)\",\\d+,\\d+]");// 大圖列表
    public static final String logTag = ImageSearchTask.class.getSimpleName();

    public String pageIndex;// IndexPage，0=第1頁，1=第2頁
    /**
     * Added to each result's position to form the first argument of GoogleItem, e.g. offset 200
     * makes the first item 200.
     */
    public int offset;// 索引起始值

    /**
     * startIndex is rounded down to a multiple of 100, e.g. "250" gives pageIndex "2" and pageStart
     * "200"; text that cannot be parsed counts as 0.
     */
    public ImageSearchTask(int offset, ResultListener listener, String keyword, long taskId, String startIndex) {
        super(listener, keyword, taskId);
        // The page title is the raw query text, not a fetched page title.
        super.pageTitle = super.url;
        int index = NumberParser.parseInt(startIndex, 0) / 100;
        pageIndex = "" + index;
        pageStart = "" + (100 * index);
        // Only a start index of 100 or more marks the task as multi-page.
        multiPage = index > 0;
        this.offset = offset;
    }

    /**
     * The current time in milliseconds modulo the pool size picks the entry, e.g. a time of 1000
     * gives 1000 % 11 = 10, the last token.
     */
    public final String pickVetToken() {
        long time = System.currentTimeMillis();
        return vetTokens[(int) (time % vetTokens.length)];
    }

    @Override
    public String getParseType() {
        return "keyword";
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public String getDirectory() {
        // Keeps at most the first 35 characters of the query, so a 40-character query is cut to
        // 35; null stays null.
        String directory = super.url;
        if (super.url != null && super.url.length() > 35) {
            directory = super.url.substring(0, 35);
        }
        return directory;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public List<MediaItem> doInBackground(Void... v) {
        // Nothing is requested without a listener or a query; null is returned.
        if (listener == null || TextUtils.isEmpty(super.url)) return null;
        List<MediaItem> links = new ArrayList<>();
        try {
            if (cancelled) return null;
            // The query is URL-encoded as UTF-8 before it fills the q slot. If encoding throws,
            // the catch leaves links as the empty list and succeeded unchanged.
            links = fetchImages(URLEncoder.encode(super.url, "UTF-8"));
            // The retry calls pickVetToken again, so it may send a different vet value.
            if (links == null || links.size() == 0) links = fetchImages(URLEncoder.encode(super.url, "UTF-8"));// 沒有結果就再抓一次
            // Set when the last attempt got a page and parsed it, even if it found no images.
            succeeded = links != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null means the last fetch failed; an empty list means a page was parsed with no usable
        // pairs.
        return links;
    }

    /**
     * 抓網頁上的圖片、縮圖連結。
     */
    public final List<MediaItem> fetchImages(String keyword) {
        List<MediaItem> links = new ArrayList<>();
        try {
            // ijn takes the page index and start takes pageStart (100 per page); the vet value changes
            // from call to call.
            String searchUrl = String.format("https://www.google.com/search?ei=img2XrS0L4-R0QSBmLDQDA&yv=3&q=%s&tbm=isch&ijn=%s&start=%s&ved=0ahUKEwjhpPKsiOTmAhUOrZQKHXA-CwgQuT0ITCgB&vet=%s&asearch=ichunk&async=_id:rg_s,_pms:s,_jsfs:Ffpdje,_fmt:pc",
                    keyword, pageIndex, pageStart, pickVetToken());
            // Stays null when connecting throws, which makes the method return null just below.
            Connection.Response response = null;
            try {
                Connection conn = Jsoup.connect(searchUrl);
                conn.method(Connection.Method.GET);
                // Every request sends this fixed desktop browser user agent.
                conn.userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.112 Safari/534.30");
                // The timeout is in milliseconds, so a request may wait up to 30 seconds.
                conn.timeout(30000);
                response = conn.execute();// 有的連結打不開，直接跳過就好。
            } catch (Exception e) {
                android.util.Log.e(logTag, "Parse failed: ");
            }
            if (response == null) return null;
            // Only responses whose content type mentions text/html, text/javascript or text/plain are
            // parsed; anything else returns null.
            if (TextUtils.isEmpty(response.contentType()) || (!response.contentType().contains("text/html") && !response.contentType().contains("text/javascript") && !response.contentType().contains("text/plain")))
                return null;
            Document document = response.parse();
            if (document != null) {
                links = parseGridImages(document);// 方格
                // The fallback runs when the grid parse returns null (count mismatch) or finds no
                // items. Its nextPageKey then replaces the grid's value, except when the script
                // parse hits a count mismatch.
                if (links == null || links.size() == 0) links = parseScriptImages(document);// JS變數
                // Set whenever a document was parsed, even if both parsers found nothing.
                succeeded = true;
            }
        } catch (Exception e) {
            // A failed parse is a failed attempt, not an empty page.
            return null;
        }
        return links;
    }

    public final List<MediaItem> parseGridImages(Document document) {
        // 抓預覽圖
        Elements thumbnails = document.select("a > img[class=rg_ic rg_i]");
        // Metadata blocks are matched to thumbnails by position. Any size mismatch returns null so
        // fetchImages tries the script parser.
        Elements metaBlocks = document.select("div > div[class=rg_meta notranslate]");
        if (metaBlocks == null || thumbnails == null || metaBlocks.size() != thumbnails.size()) return null;
        // 從每個中繼資料取出大圖與縮圖連結
        List<MediaItem> links = new ArrayList<>();
        // Advances only for valid links, so numbering has no gaps, e.g. offset 100 with the second
        // pair invalid gives 100, 101, 102.
        int index = 0;
        for (int i = 0, size = thumbnails.size(); i < size; i++) {
            Element meta = metaBlocks.get(i);
            Node thumbnail = thumbnails.get(i);
            if (meta != null && thumbnail != null) {
                String text = meta.text();
                if (!TextUtils.isEmpty(text)) {
                    // The full URL is the text between `"ou":"` and the next quote.
                    int idx = text.indexOf("\"ou\":\"");
                    if (idx != -1) {
                        String afterOu = text.substring(idx + "\"ou\":\"".length());// 從ou:"後面開始計算
                        int pos = afterOu.indexOf("\"");
                        if (pos != -1) {
                            String fullUrl = ImageUrlUtils.unescape(afterOu.substring(0, pos));// 大圖網址
                            String thumbUrl = ImageUrlUtils.unescape(thumbnail.attr("data-src"));// 縮圖
                            // `"tu":"` is searched only after the ou key. A non-empty value there
                            // replaces the data-src thumbnail.
                            int tuIndex = afterOu.indexOf("\"tu\":\"");
                            if (tuIndex != -1) {
                                String afterTu = afterOu.substring(tuIndex + "\"tu\":\"".length());
                                int tuEnd = afterTu.indexOf("\"");
                                if (tuEnd != -1) {
                                    String thumbUrlNew = ImageUrlUtils.unescape(afterTu.substring(0, tuEnd));
                                    if (!TextUtils.isEmpty(thumbUrlNew)) thumbUrl = thumbUrlNew;
                                }
                            }
                            ImageLink link = new ImageLink(fullUrl, thumbUrl);
                            if (link.isValid()) {
                                // With exactly 100 thumbnails, nextPageKey after this loop becomes
                                // pageStart + 100, e.g. "200" gives "300"; any other count clears
                                // it.
                                MediaItem item = new MediaItem.GoogleItem(offset + index, null, link.getUrl(), link.getThumbUrl(), null);
                                links.add(item);
                                index++;
                            }
                        }
                    }
                }
            }
        }
        // 滿100筆時記下下一頁的起始值
        if (thumbnails.size() == 100) nextPageKey = "" + (NumberParser.parseInt(pageStart, 0) + 100);
        else nextPageKey = null;
        return links;
    }

    public final List<MediaItem> parseScriptImages(Document document) {
        List<MediaItem> links = new ArrayList<>();
        try {
            // 抓2個型態的連結
            String allHtml = document.toString();
            // Both regexes run over the whole serialized document, not over selected elements.
            Matcher m = smallImagePattern.matcher(allHtml);
            List<String> smallLinks = new ArrayList<>(100);
            while (m.find()) {
                smallLinks.add(ImageUrlUtils.unescape(m.group(1)));
            }
            m = bigImagePattern.matcher(allHtml);
            List<String> bigLinks = new ArrayList<>(100);
            while (m.find()) {
                bigLinks.add(ImageUrlUtils.unescape(m.group(1)));
            }
            // The exception is caught below, so a count mismatch gives an empty list and leaves
            // nextPageKey unchanged.
            if (smallLinks.size() != bigLinks.size()) {
                throw new RuntimeException("link size not match, small has " + smallLinks.size() + ", big has " + bigLinks.size());
            }
            // 把2種連結配對
            for (int i = 0; i < smallLinks.size(); i++) {
                // Pairs are formed by position: the i-th full-size capture with the i-th thumbnail
                // capture.
                ImageLink item = new ImageLink(bigLinks.get(i), smallLinks.get(i));
                if (item.isValid()) {
                    // Uses i rather than a count of valid items, so an invalid pair leaves a gap,
                    // e.g. offset 0 with pair 1 invalid gives 0, 2, 3.
                    MediaItem media = new MediaItem.GoogleItem(offset + i, null, item.getUrl(), item.getThumbUrl(), null);
                    links.add(media);
                }
            }
            // 滿100筆時記下下一頁的起始值
            if (smallLinks.size() == 100) {
                // pageStart "0" becomes "100"; unparsable text counts as 0.
                nextPageKey = "" + (NumberParser.parseInt(pageStart, 0) + 100);
            } else {
                nextPageKey = null;
            }
        } catch (Exception e) {
        }
        return links;
    }

    /**
     * 固定包含2個連結
     */
    public static class ImageLink {
        /**
         * Cleaned full-size URL, or null when cleaning left nothing.
         */
        public String fullUrl;
        public String thumbUrl;

        public ImageLink(String fullUrl, String thumbUrl) {
            this.fullUrl = cleanUrl(fullUrl);
            this.thumbUrl = cleanUrl(thumbUrl);
        }

        public final String cleanUrl(String url) {
            if (TextUtils.isEmpty(url)) return null;
            url = ImageUrlUtils.normalize(url);
            if (TextUtils.isEmpty(url)) return null;
            // 可能需要清除無用的前綴
            String cleaned = url;
            if (url.lastIndexOf("http://") > 0) cleaned = url.substring(url.lastIndexOf("http://"));
            if (url.lastIndexOf("https://") > 0) cleaned = url.substring(url.lastIndexOf("https://"));
            // URLs on this host are also cut after the image extension.
            if (cleaned.contains("http://uc.udn.com.tw/")) cleaned = trimToImageEnd(cleaned);
            return cleaned;
        }

        /**
         * Suffixes are tried in listed order, ignoring case, and the first one found anywhere
         * wins, e.g. ".../a.JPG?w=1" becomes ".../a.JPG". With no suffix the URL is returned
         * unchanged.
         */
        public final String trimToImageEnd(String url) {
            String[] suffixes = new String[]{".jpg", ".jpeg", ".png", ".bmp", ".gif"};
            String lower = url.toLowerCase();
            for (String suffix : suffixes) {
                int i = lower.indexOf(suffix);
                if (i > -1) return url.substring(0, i + suffix.length());
            }
            return url;
        }

        /**
         * 取得縮圖連結。
         */
        public String getThumbUrl() {
            return thumbUrl;
        }

        /**
         * 取得大圖連結。
         */
        public String getUrl() {
            return fullUrl;
        }

        public boolean isValid() {
            // Both links must survive cleaning for the pair to be turned into a MediaItem.
            return !TextUtils.isEmpty(fullUrl) && !TextUtils.isEmpty(thumbUrl);
        }

    }

}
