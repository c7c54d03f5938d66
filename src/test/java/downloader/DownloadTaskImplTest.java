/*
 * Drives DownloadTaskImpl against a local HTTP server on a free loopback port. The test itself is
 * the DownloadListener, recording each progress count and the final result. The server set up
 * before each test offers three paths. One is an image served only with the expected Referer.
 * Another is a video sent as video/mp4. The third announces 100 bytes, sends 10, then waits on the
 * release latch. The tests idle the Robolectric main looper while waiting, so reports posted there
 * are delivered.
 */
package downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.download.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskImplTest implements DownloadListener {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Counted down by the slow handler once its first 10 bytes are flushed, so the cancel test
     * knows the transfer is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow handler before its last 90 bytes. stop() also counts it down, so a handler
     * still waiting is freed before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Null until onDownloadDone runs. It then holds success, whether code was 1, and whether total
     * was 2.
     */
    private boolean[] done;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // the image is sent only to a request that carries the item's Referer
        server.createContext("/img/a.jpg", ex -> {
            boolean referer = "http://page.test/".equals(ex.getRequestHeaders().getFirst("Referer"));
            byte[] body = {1, 2, 3, 4};
            // A length of -1 sends the 403 with no body.
            ex.sendResponseHeaders(referer ? 200 : 403, referer ? body.length : -1);
            if (referer) ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/v/clip.mp4", ex -> {
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write(new byte[]{7, 8, 9});
            ex.close();
        });
        server.createContext("/slow.jpg", ex -> {
            // Announces 100 bytes but writes only 10 before the latch, leaving the client
            // mid-body.
            ex.sendResponseHeaders(200, 100);
            ex.getResponseBody().write(new byte[10]);
            ex.getResponseBody().flush();
            requested.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
                ex.getResponseBody().write(new byte[90]);
            } catch (Exception ignored) {
            }
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void onDownloadProgress(int count, long id) {
        progress.add(count);
    }

    @Override
    public void onDownloadDone(boolean success, int code, int total, long id) {
        // Turns the three facts into booleans so a test can compare them with one
        // assertArrayEquals.
        done = new boolean[]{success, code == 1, total == 2};
    }

    @Test
    public void itemsEndAsNumberedFilesInTheFolderAndAFailedOneIsCounted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File folder = new File(temp.getRoot(), "Album");
        // Item 1 carries the matching Referer and gets 200. Item 2's path has no server context,
        // so HttpServer answers 404. Item 3 is a video whose clip URL serves three bytes.
        List<MediaItem> items = Arrays.asList(
                new MediaItem(1, "http://page.test/", url("/img/a.jpg"), null, null),
                new MediaItem(2, null, url("/missing.jpg"), null, null),
                new MediaItem.VideoItem(3, "t", null, url("/cover.jpg"), null, url("/v/clip.mp4"), 0, 0, null));
        DownloadTaskImpl task = new DownloadTaskImpl(this, activity, items, folder.getPath(), false);
        task.start();
        // Waits up to about 5 s (500 rounds of 10 ms). Each round idles the main looper so posted
        // reports run.
        for (int i = 0; i < 500 && done == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The run is reported unsuccessful, with code 1 and total 2.
        assertArrayEquals(new boolean[]{false, true, true}, done);
        // One progress report per item, the failed item included.
        assertEquals(Arrays.asList(1, 2, 3), progress);
        // Saved names are the item number padded to five digits, a dash, then the URL's last path
        // segment. For example, item 1 with a.jpg becomes 00001-a.jpg.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(new File(folder, "00001-a.jpg").toPath()));
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(new File(folder, "00003-clip.mp4").toPath()));
        // Only two files: the failed item leaves nothing in the folder.
        assertEquals(2, folder.list().length);
    }

    @Test
    public void aCancelledDownloadStopsWithoutAFileOrAReport() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File folder = temp.getRoot();
        // The slow item comes first, so a cancel during its body should also keep item 2 from
        // being fetched.
        List<MediaItem> items = Arrays.asList(new MediaItem(1, null, url("/slow.jpg"), null, null),
                new MediaItem(2, "http://page.test/", url("/img/a.jpg"), null, null));
        DownloadTaskImpl task = new DownloadTaskImpl(this, activity, items, folder.getPath(), false);
        task.start();
        // Ensures the cancel lands while the first body is being read, not before the request is
        // sent.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        task.cancel();
        // Lets the server send its remaining 90 bytes after the cancel.
        release.countDown();
        // Gives the worker thread time to react before any pending main-looper posts are run.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(done);
        assertTrue(progress.isEmpty());
        // Nothing is kept, not even the 10 bytes received before the cancel.
        assertEquals(0, folder.list().length);
        assertFalse(new File(folder, "00002-a.jpg").exists());
    }
}
