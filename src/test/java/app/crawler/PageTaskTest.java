/*
 * Runs the page-parsing tasks against LocalPages and a temporary folder and checks the batch each
 * one reports. Every task is started through LocalPages.offMain, so its listener has already run
 * and filled the shared results list by the time the assertions read it. The listener asserts
 * success and collects each batch in order.
 */
package app.crawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.MediaBatch;
import app.download.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class PageTaskTest {
    private final List<MediaBatch> results = new ArrayList<>();
    private final PageTask.ResultListener listener = (ok, batch, tag) -> {
        assertTrue(ok);
        results.add(batch);
    };

    private static List<String> urls(MediaBatch batch) {
        List<String> urls = new ArrayList<>();
        for (MediaItem item : batch.getItems()) urls.add(item.getUrl());
        return urls;
    }

    @Test
    public void pttBoardPageSendsTheOver18CookieAndCollectsImgThenLinksThenOgImage() throws Exception {
        // The path starts with the PTT host and board, so a local URL is handled as a Beauty board
        // article. The page mixes img tags, an image link, a board link that is not an image, and
        // an og:image.
        try (LocalPages pages = new LocalPages().html("/www.ptt.cc/bbs/Beauty/M.1.html",
                "<html><head><title>[正妹] A</title><meta property=\"og:image\" content=\"http://cdn.test/og.jpg\"></head><body>"
                        + "<a href=\"http://cdn.test/b.png\">b</a><img src=\"/img/a.jpg\"><a href=\"/bbs/Beauty/index.html\">board</a>"
                        + "<img src=\"http://cdn.test/b.png\"></body></html>")) {
            PageTask task = new PageTask(listener, pages.url("/www.ptt.cc/bbs/Beauty/M.1.html"), 7L);
            task.putString("cookie", "over18=1");
            assertEquals("ptt_beauty", task.getParseType());
            // The directory is the last path segment, M.1.html.
            assertEquals("M.1.html", task.getDirectory());
            LocalPages.offMain(task::start);

            // The cookie given to the task is the one the server recorded for the article path.
            assertEquals("over18=1", pages.cookies.get("/www.ptt.cc/bbs/Beauty/M.1.html"));
            MediaBatch batch = results.get(0);
            assertEquals("[正妹] A", batch.getTitle());
            // The relative /img/a.jpg resolves against the local server. b.png is listed once
            // although it is both a link and an img, the board link is dropped, and og:image comes
            // last.
            assertEquals(Arrays.asList(pages.url("/img/a.jpg"), "http://cdn.test/b.png", "http://cdn.test/og.jpg"), urls(batch));
        }
    }

    @Test
    public void multiPageTaskMergesTheImagesOfEveryCountedPage() throws Exception {
        try (LocalPages pages = new LocalPages()) {
            // The index page names itself as canonical and lists pages 1 to 3 in its page-links
            // block, with page 1 as plain text.
            pages.html("/post", "<html><head><title>Gallery</title><link rel=\"canonical\" href=\"" + pages.url("/post") + "\"></head>"
                    + "<body><div class=\"page-links\"><span>1</span><a href=\"/post/2\">2</a><a href=\"/post/3\">3</a></div></body></html>");
            pages.html("/post/1", "<title>Gallery</title><img src=\"http://cdn.test/1.jpg\"><img src=\"http://cdn.test/2.jpg\">");
            pages.html("/post/2", "<title>Gallery</title><img src=\"http://cdn.test/2.jpg\"><img src=\"http://cdn.test/3.jpg\">");
            // /post/3 has no page of its own. HttpServer matches it by prefix to /post, whose body
            // has no img, so only /post/1 and /post/2 add images.
            LocalPages.offMain(new MultiPageTask(listener, pages.url("/post"), 1L)::start);

            assertEquals("Gallery", results.get(0).getTitle());
            // 2.jpg is on both pages but appears once, in first-seen order.
            assertEquals(Arrays.asList("http://cdn.test/1.jpg", "http://cdn.test/2.jpg", "http://cdn.test/3.jpg"), urls(results.get(0)));
        }
    }

    @Test
    public void metaImageTaskTakesOgImageAndOgDescription() throws Exception {
        // The og:image content holds a doubly escaped ampersand, while the expected URL has a
        // plain one; the body img is ignored.
        try (LocalPages pages = new LocalPages().html("/photo/1", "<html><head><title>500px</title>"
                + "<meta property=\"og:image\" content=\"http://cdn.test/p.jpg?w=1&amp;amp;h=2\"><meta property=\"og:description\" content=\"Sunset\">"
                + "</head><body><img src=\"http://cdn.test/other.jpg\"></body></html>")) {
            LocalPages.offMain(new MetaImageTask(listener, pages.url("/photo/1"), 1L)::start);

            // The title comes from og:description, not from the title tag.
            assertEquals("Sunset", results.get(0).getTitle());
            assertEquals(Arrays.asList("http://cdn.test/p.jpg?w=1&h=2"), urls(results.get(0)));
        }
    }

    @Test
    public void directoryTaskSortsByNumberPrefixAndTheMarkerReversesIt() throws Exception {
        File dir = Files.createTempDirectory("folder").toFile();
        // The folder holds two numbered files, one file without a number, and a dotfile that must
        // not be listed.
        for (String name : new String[]{"00010-a.jpg", "cover.jpg", "00002-b.jpg", ".hidden.jpg"})
            assertTrue(new File(dir, name).createNewFile());
        LocalPages.offMain(new PageTask.DirectoryTask(listener, dir.getPath(), 1L)::start);
        // The .igdrevert marker, itself a dotfile, reverses the order for the next run.
        assertTrue(new File(dir, ".igdrevert").createNewFile());
        LocalPages.offMain(new PageTask.DirectoryTask(listener, dir.getPath(), 2L)::start);

        List<String> names = new ArrayList<>();
        for (MediaBatch batch : results)
            for (String path : urls(batch)) names.add(new File(path).getName());
        // The first run lists 00002 before 00010 by numeric prefix and puts the unnumbered cover
        // last. The second run lists the same three files reversed.
        assertEquals(Arrays.asList("00002-b.jpg", "00010-a.jpg", "cover.jpg", "cover.jpg", "00010-a.jpg", "00002-b.jpg"), names);
    }
}
