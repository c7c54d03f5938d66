/*
 * Checks three background tasks whose results arrive through the main looper: the PTT board
 * crawler, the image and video thumbnail tasks run on a file that is not media, and the image size
 * filter. Each test keeps the listener's result in an AtomicReference and polls it with
 * awaitOnMain, which runs the Robolectric main looper between sleeps. The crawler and the filter
 * read pages served by LocalPages.
 */
package app.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.crawler.LocalPages;
import app.download.MediaItem;
import com.norderel.imagedownloader.MainScreenLauncher;

@RunWith(RobolectricTestRunner.class)
public class FolderTasksTest {

    /**
     * Idles the main looper and sleeps 50 ms per round for at most 200 rounds, about ten seconds.
     * It then returns whatever is set, or null if the listener never ran.
     */
    private static <T> T awaitOnMain(AtomicReference<T> result) throws InterruptedException {
        for (int i = 0; i < 200 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return result.get();
    }

    /**
     * Builds one board row, with a push count in nrec and a linked title.
     */
    private static String article(String share, String href, String title) {
        return "<div class=\"r-ent\"><div class=\"nrec\"><span>" + share + "</span></div><div class=\"title\"><a href=\"" + href + "\">"
                + title + "</a></div></div>";
    }

    @Test
    public void pttCrawlerFollowsTheNextPageLinkAndKeepsTaggedArticles() throws Exception {
        AtomicReference<List<PopularTask.PopularItem>> result = new AtomicReference<>();
        try (LocalPages pages = new LocalPages()) {
            // The paging block holds an oldest link, which is not served, and an absolute prev
            // link to index2. The rows are a 10-push post, an announcement with no count, and a 爆
            // post.
            pages.html("/bbs/Beauty/index.html", "<div class=\"btn-group btn-group-paging\"><a href=\"/bbs/Beauty/index1.html\">oldest</a>"
                    + "<a href=\"" + pages.url("/bbs/Beauty/index2.html") + "\">prev</a></div>"
                    + article("10", "/bbs/Beauty/M.1.html", "[正妹] one") + article("", "/bbs/Beauty/M.2.html", "[公告] rules")
                    + article("爆", "/bbs/Beauty/M.3.html", "[神人] three"));
            // index2 offers only the oldest link. It repeats M.1 under another title and adds M.4
            // with one push.
            pages.html("/bbs/Beauty/index2.html", "<div class=\"btn-group btn-group-paging\"><a href=\"/bbs/Beauty/index1.html\">oldest</a></div>"
                    + article("2", "/bbs/Beauty/M.1.html", "[正妹] one again") + article("1", "/bbs/Beauty/M.4.html", "[帥哥] four"));
            PttCrawler crawler = new PttCrawler(RuntimeEnvironment.getApplication(), (ok, items, id) -> {
                assertTrue(ok);
                result.set(items);
            });
            // boardUrl is reassigned before start so the crawl begins on the local index.
            crawler.boardUrl = pages.url("/bbs/Beauty/index.html");
            crawler.start();

            List<String> titles = new ArrayList<>();
            for (PopularTask.PopularItem item : awaitOnMain(result)) titles.add(item.getTitle());
            // The announcement is dropped, M.1 keeps its first title, and the 爆 row comes before
            // the 10-push and 1-push rows.
            assertEquals(Arrays.asList("[神人] three", "[正妹] one", "[帥哥] four"), titles);
            assertEquals("http://127.0.0.1/bbs/Beauty/M.3.html", result.get().get(0).getLink());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFileThatDoesNotDecodeIsAFailedThumbnail() throws Exception {
        MainScreenLauncher.decodeOnMainThreadFirst();
        AtomicReference<Boolean> image = new AtomicReference<>();
        AtomicReference<Boolean> video = new AtomicReference<>();
        File file = File.createTempFile("thumb", ".bad");
        file.deleteOnExit();
        Files.write(file.toPath(), "not a picture".getBytes());
        new ThumbnailTask.BitmapTask(RuntimeEnvironment.getApplication(), file.getPath(), 0, (ok, bitmap, id) -> image.set(ok)).start();
        new ThumbnailTask.VideoThumbnailTask(RuntimeEnvironment.getApplication(), file.getPath(), 1, (ok, bitmap, id) -> video.set(ok)).start();
        assertFalse(awaitOnMain(image));
        assertFalse(awaitOnMain(video));
    }

    @Test
    public void imageFilterKeepsOnlyImagesLargerThan200By200() throws Exception {
        // These are the byte bodies for the two image pages, served as image/png and image/gif.
        byte[] png = new byte[24];
        System.arraycopy(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82}, 0, png, 0, 16);
        png[18] = 1; png[19] = 44; png[22] = 1; png[23] = 44;
        byte[] gif = {71, 73, 70, 56, 57, 97, 100, 0, 100, 0};
        AtomicReference<List<MediaItem>> result = new AtomicReference<>();
        try (LocalPages pages = new LocalPages().page("/big.png", "image/png", png).page("/small.gif", "image/gif", gif)
                .html("/page.jpg", "<html></html>")) {
            List<MediaItem> items = new ArrayList<>();
            // Item ids follow list order, 0 to 2. /page.jpg serves HTML despite its name.
            for (String path : new String[]{"/small.gif", "/big.png", "/page.jpg"})
                items.add(new MediaItem(items.size(), null, pages.url(path), null, null));
            new FilterTask.ImageFilter((ok, kept, id) -> {
                assertTrue(ok);
                result.set(kept);
            }, items, pages.url("/")).start();

            List<MediaItem> kept = awaitOnMain(result);
            // Exactly one item survives, the one at /big.png.
            assertEquals(1, kept.size());
            assertEquals(pages.url("/big.png"), kept.get(0).getUrl());
        }
    }
}
