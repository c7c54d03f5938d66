/*
 * Collects media items from one profile's timeline through the GraphQL query endpoint, as a
 * PageTask running in the background. doInBackground resolves the numeric owner id, from the page
 * key or by scraping the profile HTML in loadOwnerId, and gets the query hash from
 * CallableRegistry. fetchAllMedia then loops over fetchMediaPage and parseMediaPage until enough
 * items are gathered or no cursor remains. ownerId and the last cursor are joined into
 * nextPageKey, so a later task built with that key resumes where this one stopped, and startIndex
 * plus nextIndex number the items across pages.
 */
package app.instagram;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import app.crawler.PageTask;
import app.download.CallableRegistry;
import app.download.MediaItem;
import com.github.kevinsawicki.http.HttpRequest;

public class ProfileMediaTask extends PageTask {
    public static final String TAG = ProfileMediaTask.class.getSimpleName();
    /**
     * Numeric profile id sent as the GraphQL "id" variable; it is set from the page key or by
     * loadOwnerId.
     */
    public String ownerId = null;
    public String queryHash = null;
    public final String username;
    public final int startIndex;
    /**
     * Counts the valid posts this task has parsed so far; each item's index is startIndex plus
     * this count.
     */
    public int nextIndex = 0;

    /**
     * Either pageUrl or username identifies the profile. With no pageUrl, a leading @ is stripped
     * and the profile URL is built from the name; otherwise the name is parsed from the URL set by
     * super, which gives null when both are empty. A pageKey with any shape other than exactly two
     * parts starts from the first page.
     */
    public ProfileMediaTask(int startIndex, PageTask.ResultListener callback, String pageUrl, String username, long taskId, String pageKey) {
        super(callback, pageUrl, taskId);
        String cursor;
        if (TextUtils.isEmpty(pageUrl) && !TextUtils.isEmpty(username)) {
            if (username.startsWith("@")) {
                username = username.substring(1);
            }
            this.username = username;
            this.url = String.format("https://www.instagram.com/%s/", username);
        } else {
            this.username = parseUsername();
        }
        // pageKey holds "<ownerId>XXWISESPXX<cursor>" from a previous page
        if (TextUtils.isEmpty(pageKey)) {
            this.multiPage = false;
            cursor = null;
        } else {
            // The separator contains no regex metacharacters, so split matches it literally.
            String[] params = pageKey.split("XXWISESPXX");
            if (params.length == 2) {
                this.multiPage = true;
                this.ownerId = params[0];
                cursor = params[1];
            } else {
                this.multiPage = false;
                cursor = null;
            }
        }
        this.startIndex = startIndex;
        // The resume cursor is kept in pageStart for fetchAllMedia.
        this.pageStart = cursor;
    }

    /**
     * Requests pages of up to 12 posts, starting at pageStart, until the load_image_count option
     * (default 24) is reached, a page fails, or no end cursor comes back. The count is checked
     * before each request, so the total can overshoot: pages of 10 valid posts give 10, 20 and
     * then 30. Returns null on cancel, and also when the first page already fails.
     */
    public final List<MediaItem> fetchAllMedia() {
        String endCursor = this.pageStart;
        List<MediaItem> result = null;
        int loadCount = 0;
        int wantCount = this.options.getInt("load_image_count", 24);
        while (loadCount < wantCount) {
            if (this.cancelled) {
                Log.e(TAG, "cancel");
                return null;
            }
            MediaPage mediaPage = fetchMediaPage(endCursor);
            // A failed request or unparseable body stops paging; endCursor still holds the last
            // good cursor, so nextPageKey lets a later task retry from there.
            if (mediaPage == null) {
                break;
            }
            if (mediaPage.getItems() != null) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                loadCount += mediaPage.getItems().size();
                result.addAll(mediaPage.getItems());
            }
            endCursor = mediaPage.getEndCursor();
            if (TextUtils.isEmpty(endCursor)) {
                break;
            }
            // Half-second pause between page requests; an interrupt is only printed, and paging
            // goes on.
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (this.cancelled) {
            Log.e(TAG, "cancel");
            return null;
        }
        // The next task resumes from ownerId plus cursor. A null nextPageKey marks the last page.
        if (TextUtils.isEmpty(endCursor)) {
            this.nextPageKey = null;
        } else {
            this.nextPageKey = ownerId + "XXWISESPXX" + endCursor;
        }
        return result;
    }

    /**
     * Fetches the profile page with Jsoup, adding the shared cookie when one is resolved, then
     * scans the page's HTML text for the first of several known markers before the owner id and
     * takes the text up to the next quote. ownerId is overwritten, possibly with null, only when
     * the response is HTML; a network failure or another content type leaves it as it was.
     */
    public final void loadOwnerId(String profileUrl) {
        if (!TextUtils.isEmpty(profileUrl)) {
            String userId = null;
            Connection.Response response;
            try {
                if (!profileUrl.toLowerCase().startsWith("http")) {
                    profileUrl = "https://" + profileUrl;
                }
                Connection con = Jsoup.connect(profileUrl).method(Connection.Method.GET).userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.112 Safari/534.30").timeout(30000);
                String cookie = CallableRegistry.getInstance().resolveCookie();
                if (!TextUtils.isEmpty(cookie)) {
                    con = con.header("cookie", cookie);
                }
                response = con.execute();
            } catch (Exception e) {
                Log.e(TAG, "Parse failed: ");
                response = null;
            }
            if (response == null) {
                return;
            }
            if (!TextUtils.isEmpty(response.contentType()) && response.contentType().contains("text/html")) {
                try {
                    Document document = response.parse();
                    if (document != null) {
                        this.pageTitle = document.title();

                        String html = document.toString();
                        String marker = "logging_page_id\":\"profilePage_";
                        int markerIndex = html.indexOf(marker);
                        if (markerIndex == -1) {
                            marker = "\"owner\": {\"id\": \"";
                            markerIndex = html.indexOf(marker);
                        }
                        if (markerIndex == -1) {
                            marker = "\"owner\":{\"id\":\"";
                            markerIndex = html.indexOf(marker);
                        }
                        if (markerIndex == -1) {
                            marker = "props\":{\"id\":\"";
                            markerIndex = html.indexOf(marker);
                        }
                        // For example, text containing profilePage_12345" yields "12345", since
                        // the id ends at the first quote after the marker.
                        if (markerIndex > -1) {
                            String part = html.substring(marker.length() + markerIndex);
                            int last = part.indexOf("\"");
                            if (last > -1) {
                                userId = part.substring(0, last);
                            }
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                this.ownerId = userId;
            }
        }
    }

    public final String parseUsername() {
        if (TextUtils.isEmpty(this.url)) {
            return null;
        }
        // Any URL without this host text yields null, which then also makes getDirectory return
        // null.
        int index = this.url.indexOf("instagram.com/");
        if (index < 0) {
            return null;
        }
        // Only the first path segment names the user, so "instagram.com/name/?hl=en" gives "name".
        return this.url.substring(index + "instagram.com/".length()).split("[/?#]")[0];
    }

    /**
     * One page's result: its items, plus the cursor for the next page, which is null when the
     * response reports no further page.
     */
    public static class MediaPage {
        public final String endCursor;
        public final List<MediaItem> items;

        public MediaPage(String endCursor, List<MediaItem> items) {
            this.endCursor = endCursor;
            this.items = items;
        }

        public final String getEndCursor() {
            return this.endCursor;
        }

        public List<MediaItem> getItems() {
            return this.items;
        }
    }

    /**
     * Returns null unless status is "ok" and the data.user.edge_owner_to_timeline_media path
     * exists, and also on any parse error; a page with no edges still returns a MediaPage with an
     * empty list. Stores the profile's total post count in sourceIndex, or -1 when absent.
     */
    public final MediaPage parseMediaPage(String response) {
        List<MediaItem> result = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(response);
            if ("ok".equalsIgnoreCase(json.optString("status"))) {
                JSONObject data = json.optJSONObject("data");
                if (data == null) return null;
                JSONObject user = data.optJSONObject("user");
                if (user == null) return null;
                JSONObject mediaRoot = user.optJSONObject("edge_owner_to_timeline_media");
                if (mediaRoot == null) return null;
                this.sourceIndex = mediaRoot.optInt("count", -1);
                JSONObject pageInfo = mediaRoot.optJSONObject("page_info");
                // The cursor is kept only when has_next_page is true; an empty end_cursor then
                // also ends paging in fetchAllMedia.
                String endCursor = (pageInfo == null || !pageInfo.optBoolean("has_next_page", false)) ? null : pageInfo.optString("end_cursor", "");

                JSONArray edges = mediaRoot.optJSONArray("edges");
                int size = edges != null ? edges.length() : 0;
                // Counts only valid posts, so item indices run on from startIndex without gaps for
                // skipped posts, across all pages of this task.
                for (int index = 0; index < size; index++) {
                    JSONObject edgeNode = edges.getJSONObject(index);
                    // Each edge wraps its post under "node", and children are resolved so that
                    // carousel posts carry their per-child URLs.
                    PostData post = new JsonPostData(edgeNode, true, true);
                    if (post.isValid()) {
                        result.add(new MediaItem.VideoItem(this.startIndex + nextIndex, post.getId(), null,
                                post.getDisplayUrl(),
                                post.getThumbnailUrl(),
                                post.getVideoUrl(),
                                post.getTimestamp(),
                                post.getLikeCount(),
                                post.getChildren()));
                        nextIndex++;
                    }
                }
                return new MediaPage(endCursor, result);
            }
        } catch (Exception ignored) {
        }


        return null;
    }

    /**
     * Builds a GET with query_hash and a variables JSON for 12 posts after the given cursor, or
     * the first 12 when there is none. It sends the shared cookie, or, when none is resolved, a
     * cookie with a fresh random ig_did and a csrftoken equal to the x-csrftoken header, then
     * parses the body. The connection is disconnected on every path; exceptions give null, while
     * other throwables are rethrown.
     */
    public final MediaPage fetchMediaPage(String cursor) {
        HttpRequest request = null;
        MediaPage mediaPage = null;
        try {
            Map<String, String> query = new HashMap<>();
            query.put("query_hash", this.queryHash);
            // For example, ownerId "123" and cursor "abc" give
            // {"id":"123","first":12,"after":"abc"}.
            String variables = !TextUtils.isEmpty(cursor) ? String.format("{\"id\":\"%s\",\"first\":12,\"after\":\"%s\"}", this.ownerId, cursor) :
                    String.format("{\"id\":\"%s\",\"first\":12}", this.ownerId);
            query.put("variables", variables);
            request = HttpRequest.get("https://www.instagram.com/graphql/query/?", query, true);
            request.readTimeout(30000);
            request.connectTimeout(30000);
            request.userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.112 Safari/534.30");
            String token = generateCsrfToken();
            String igDid = UUID.randomUUID().toString();
            request.header("x-csrftoken", token);

            String cookie = CallableRegistry.getInstance().resolveCookie();
            if (TextUtils.isEmpty(cookie)) {
                request.header("cookie", "ig_did=" + igDid + "; csrftoken=" + token + ";");
            } else {
                request.header("cookie", cookie);
            }

            request.header("referer", String.format("https://www.instagram.com/%s/", this.username));
            request.header("authority", "www.instagram.com");
            request.header("accept", "*/*");
            request.header("x-requested-with", "XMLHttpRequest");

            // Checked after the request is configured but before body() reads the response, so a
            // cancel here skips the read.
            if (this.cancelled) {
                Log.e(TAG, "cancel");
                request.disconnect();
                return null;
            }

            String result = request.body();
            if (TextUtils.isEmpty(result)) {
                if (request != null) {
                    request.disconnect();
                }
            } else {
                mediaPage = parseMediaPage(result);
                if (request != null) {
                    request.disconnect();
                }
            }
        } catch (Exception ignored) {
            if (request != null) {
                request.disconnect();
            }
        } catch (Throwable th) {
            if (request != null) {
                request.disconnect();
            }
            throw th;
        }
        return mediaPage;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    /**
     * Cuts the username to 35 characters for the directory name; a null username gives null.
     */
    @Override
    public String getDirectory() {
        if (this.username != null && this.username.length() > 35) {
            return this.username.substring(0, 35);
        }
        return this.username;
    }

    @Override
    public String getParseType() {
        return "ig_id";
    }

    /**
     * Returns null without a listener or URL, on cancel, when no owner id is found (sourceTag then
     * marks the missing user), or when no query hash is resolved. succeeded is set once
     * fetchAllMedia returns, even if it returned null.
     */
    @Override
    public List<MediaItem> doInBackground(Void... params) {
        if (this.listener != null && !TextUtils.isEmpty(this.url)) {
            if (this.cancelled) {
                return null;
            }
            // An ownerId restored from the page key skips loading the profile page.
            if (TextUtils.isEmpty(this.ownerId)) {
                loadOwnerId(this.url);
            }
            if (TextUtils.isEmpty(this.ownerId)) {
                this.sourceTag = "EIGUSER404";
                return null;
            }
            this.queryHash = loadQueryHash();
            if (TextUtils.isEmpty(this.queryHash)) {
                return null;
            }
            List<MediaItem> result = fetchAllMedia();
            this.succeeded = true;
            return result;
        }
        return null;
    }

    /**
     * Builds a 32-character token one character at a time. A first draw from 0 to 2 picks digits,
     * lowercase or uppercase letters, and a second draw picks the offset, e.g. state 1 with 4
     * gives 97 + 4, the letter 'e'. State 0 draws below 9, giving '0' to '8'.
     */
    public final String generateCsrfToken() {
        String token = "";
        for (int i = 0; i < 32; i++) {
            int randomState = new Random().nextInt(3);
            int base = randomState == 0 ? 9 : 26;
            int random = new Random().nextInt(base);
            if (randomState == 0) {
                token = token + ((char) (random + 48));
            } else if (randomState == 1) {
                token = token + ((char) (random + 97));
            } else {
                token = token + ((char) (random + 65));
            }
        }
        return token;
    }

    /**
     * An empty result makes doInBackground stop before any page request is made.
     */
    public final String loadQueryHash() {
        return CallableRegistry.getInstance().resolveQueryHash();
    }

}
