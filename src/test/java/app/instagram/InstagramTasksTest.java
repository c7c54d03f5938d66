/*
 * Runs the Instagram post and profile tasks against LocalPages. The listener appends each call's
 * success flag, batch and tag to three parallel lists. The profile test reroutes every HttpRequest
 * connection to the local server and gives CallableRegistry a cookie provider, and tearDown undoes
 * both so later tests see neither.
 */
package app.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.crawler.LocalPages;
import app.crawler.PageTask;
import app.download.CallableRegistry;
import app.download.MediaBatch;
import app.download.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class InstagramTasksTest {
    private final List<MediaBatch> results = new ArrayList<>();
    private final List<Boolean> successes = new ArrayList<>();
    private final List<String> tags = new ArrayList<>();
    private final PageTask.ResultListener listener = (ok, batch, tag) -> {
        successes.add(ok);
        results.add(batch);
        tags.add(tag);
    };

    @After
    public void tearDown() {
        HttpRequest.setConnectionFactory(null);
        CallableRegistry.instance = null;
    }

    @Test
    public void postPageGivesTheCarouselItemsWithDateAndLikesAndTheOwnerAsTitle() throws Exception {
        // The post script carries one item with two carousel entries. The first has two image
        // candidates, and the second also has a video.
        try (LocalPages pages = new LocalPages().html("/p/ABC/", "<html><head><title>Instagram</title>"
                + "<meta property=\"og:image\" content=\"http://cdn.test/og.jpg\">"
                + "<meta property=\"og:description\" content=\"12 likes - @user1 on Instagram\"></head><body>"
                + "<script>window.__additionalDataLoaded('/p/ABC/',{\"items\":[{\"taken_at\":1700000000,\"like_count\":12,\"carousel_media\":["
                + "{\"id\":\"1_9\",\"image_versions2\":{\"candidates\":[{\"url\":\"http://cdn.test/big1.jpg\"},{\"url\":\"http://cdn.test/small1.jpg\"}]}},"
                + "{\"id\":\"2_9\",\"image_versions2\":{\"candidates\":[{\"url\":\"http://cdn.test/big2.jpg\"}]},\"video_versions\":[{\"url\":\"http://cdn.test/v2.mp4\"}]}"
                + "]}]});</script></body></html>")) {
            PostFetchTask task = new PostFetchTask(listener, pages.url("/p/ABC/"), 1L);
            assertEquals("ig_url", task.getParseType());
            LocalPages.offMain(task::start);

            assertTrue(successes.get(0));
            // The title is the @owner named in og:description.
            assertEquals("user1", results.get(0).getTitle());
            List<MediaItem> items = results.get(0).getItems();
            assertEquals(2, items.size());
            MediaItem.VideoItem first = (MediaItem.VideoItem) items.get(0);
            // An item's title is its id before the underscore, and its thumbnail is the last
            // candidate.
            assertEquals("1", first.getTitle());
            assertEquals("http://cdn.test/small1.jpg", first.thumbUrl);
            // taken_at is in seconds and is multiplied by 1000, so 1700000000 becomes
            // 1700000000000 ms.
            assertEquals(1700000000000L, first.createdAt);
            assertEquals(12L, first.likeCount);
            // The video URL becomes the second item's altUrl.
            assertEquals("http://cdn.test/v2.mp4", items.get(1).altUrl);
        }
    }

    @Test
    public void profilePagesStopAtTheWantedCountAndTheNextTaskResumesFromTheNextPageKey() throws Exception {
        Map<String, String> queries = new ConcurrentHashMap<>();
        // The profile page exposes its owner id only as profilePage_42 inside a script.
        try (LocalPages pages = new LocalPages().html("/instagram.com/name/",
                "<html><head><title>name</title></head><body><script>{\"logging_page_id\":\"profilePage_42\"}</script></body></html>")) {
            pages.server.createContext("/graphql/query/", ex -> {
                String query = ex.getRequestURI().getQuery();
                // Reads two characters at a fixed offset past the word after as the cursor. The
                // first request has no after and is stored under the key first.
                String after = query.contains("after") ? query.substring(query.indexOf("after") + 8, query.indexOf("after") + 10) : "";
                queries.put(after.isEmpty() ? "first" : after, query + " referer=" + ex.getRequestHeaders().getFirst("Referer")
                        + " cookie=" + ex.getRequestHeaders().getFirst("Cookie"));
                // The first request gets 12 items and cursor c1. The request after c1 gets 12
                // items and cursor c2, and the request after c2 gets 1 item and no next page.
                byte[] body = mediaPage(after.isEmpty() ? "c1" : after.equals("c1") ? "c2" : null, after.equals("c2") ? 1 : 12).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            // The task asks www.instagram.com; this machine answers in its place.
            HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
                public HttpURLConnection create(URL url) throws java.io.IOException {
                    // url.getFile() keeps the path and the query, so the same request lands on the
                    // local server.
                    return (HttpURLConnection) new URL(pages.url(url.getFile())).openConnection();
                }

                public HttpURLConnection create(URL url, Proxy proxy) throws java.io.IOException {
                    return create(url);
                }
            });
            CallableRegistry.getInstance().setCookieProvider(() -> "sessionid=s1");
            // the query hash comes from the shipped settings (IDApplication -> AppConfig)

            ProfileMediaTask first = new ProfileMediaTask(0, listener, pages.url("/instagram.com/name/"), null, 1L, null);
            assertEquals("name", first.getDirectory());
            LocalPages.offMain(first::start);
            MediaBatch batch = results.get(0);
            // Two pages of 12 are merged, and ids count on from the starting 0, so item 12 is the
            // first item of the second page.
            assertEquals(24, batch.getItems().size());
            assertEquals(12, batch.getItems().get(12).getId());
            // The next key joins owner id 42 with c2, the cursor not fetched yet.
            assertEquals("42XXWISESPXXc2", batch.getNextPageKey());
            // The position equals the count of 30 in the JSON.
            assertEquals(30, batch.getPosition());
            assertFalse(batch.isContinuation());
            assertTrue(queries.get("first").contains("query_hash=e769aa130647d2354c40ea6a439bfc08"));
            // The referer is the real profile URL although the task was given a local one, and the
            // cookie comes from the provider.
            assertTrue(queries.get("first").endsWith("referer=https://www.instagram.com/name/ cookie=sessionid=s1"));

            // The follow-up task is built from the handle @name, starting id 24 and the saved key,
            // and fetches only the c2 page.
            ProfileMediaTask next = new ProfileMediaTask(24, listener, null, "@name", 2L, batch.getNextPageKey());
            LocalPages.offMain(next::start);
            batch = results.get(1);
            assertTrue(batch.isContinuation());
            assertEquals(1, batch.getItems().size());
            assertEquals(24, batch.getItems().get(0).getId());
            // The c2 page reports no next page, so no key is given.
            assertNull(batch.getNextPageKey());
        }
    }

    @Test
    public void profileWithoutOwnerIdFailsWithTheUserNotFoundTag() throws Exception {
        try (LocalPages pages = new LocalPages().html("/instagram.com/nobody", "<html><head><title>Login</title></head></html>")) {
            // This page has no profilePage id.
            LocalPages.offMain(new ProfileMediaTask(0, listener, pages.url("/instagram.com/nobody"), null, 1L, null)::start);
            assertFalse(successes.get(0));
            assertTrue(results.get(0).getItems().isEmpty());
            // The failure comes with an empty batch and the EIGUSER404 tag.
            assertEquals("EIGUSER404", tags.get(0));
        }
    }

    /**
     * Builds one timeline response with a count of 30. A null cursor sets has_next_page to false,
     * and each image URL carries the cursor and the item index.
     */
    private static String mediaPage(String endCursor, int count) {
        StringBuilder edges = new StringBuilder();
        for (int i = 0; i < count; i++)
            edges.append(i == 0 ? "" : ",").append("{\"node\":{\"id\":\"").append(i)
                    .append("\",\"display_url\":\"http://cdn.test/").append(endCursor).append(i).append(".jpg\"}}");
        return "{\"status\":\"ok\",\"data\":{\"user\":{\"edge_owner_to_timeline_media\":{\"count\":30,\"page_info\":{\"has_next_page\":"
                + (endCursor != null) + ",\"end_cursor\":\"" + endCursor + "\"},\"edges\":[" + edges + "]}}}}";
    }
}
