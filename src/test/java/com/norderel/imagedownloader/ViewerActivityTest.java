/*
 * Exercises ViewerActivity, which pages through images from either a local folder or a parse's
 * items, together with its page buttons, gestures and entry points. The folder tests write small
 * PNGs into a fixed folder and open the viewer either directly or through MiddleViewerActivity and
 * the folder chooser. They then check page order, reverse order, sharing and going back. The
 * parsed-item tests serve two images and pages from LocalPages, let ParseActivity parse them, then
 * long-press the grid to start the viewer, which reads the same item list by fragment key. Results
 * appear only after main-looper work runs, so the helpers poll with the looper idled between
 * checks, and page lookups return null until a page's view exists.
 */
package com.norderel.imagedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.crawler.LocalPages;
import app.download.MediaItem;
import app.hash.RecordStore;
import app.viewer.ImagePageFragment;
import app.viewer.ViewerPagerAdapter;
import com.norderel.utils.ui.CustomImageView;
import config.IdPref;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
     * round, then asserts the condition so that a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Encodes a black image of the given size with the JVM's ImageIO, independent of Android's
     * bitmap code.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Every call writes into the same trip folder under the app's files directory; every file
     * holds the same 400 by 300 image, so only their names tell them apart.
     */
    private static File folder(String... names) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "trip");
        dir.mkdirs();
        for (String name : names) {
            Files.write(new File(dir, name).toPath(), png(400, 300));
        }
        return dir;
    }

    private static ViewerActivity open(Intent intent) {
        return Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
    }

    private static ViewerActivity openFolder(File dir) {
        return open(new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class).putExtra("folder", dir.getPath()));
    }

    /**
     * Returns null both for a fragment the adapter has not created and for one whose view is not
     * built yet, so polling conditions can test for null.
     */
    private static ImagePageFragment page(ViewerActivity activity, int position) {
        ViewerPagerAdapter adapter = (ViewerPagerAdapter) ((ViewPager) activity.findViewById(R.id.id_viewer_pager)).getAdapter();
        ImagePageFragment page = adapter.findFragment(position);
        return page != null && page.getView() != null ? page : null;
    }

    private static String name(ViewerActivity activity, int position) {
        ImagePageFragment page = page(activity, position);
        // Folder items carry a file path as their URL, so the name is its last segment.
        return page == null ? null : new File(page.getItem().getUrl()).getName();
    }

    private static String text(ImagePageFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static void click(ImagePageFragment page, int id) {
        page.getView().findViewById(id).performClick();
        // Idling after the click lets the work it posts to the main thread run before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localFolderPagesRevertShareAndBackToTheChooser() throws Exception {
        // The files are listed out of order and one is hidden: the pages must come out sorted by
        // name, and the page text 1 / 3 shows that the hidden file is left out.
        File dir = folder("00002-b.png", "00001-a.png", "00003-c.png", ".hidden.png");
        // MiddleViewerActivity asks for a folder at once through ChooseFolderSimpleActivity,
        // without the option to add one, and finishes after passing the chosen root_dir on.
        Activity middle = Robolectric.buildActivity(MiddleViewerActivity.class).setup().get();
        Intent choose = shadowOf(middle).getNextStartedActivityForResult().intent;
        assertEquals(ChooseFolderSimpleActivity.class.getName(), choose.getComponent().getClassName());
        assertFalse(choose.getBooleanExtra("add_able", true));
        shadowOf(middle).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("root_dir", dir.getPath()));
        assertTrue(middle.isFinishing());

        // The viewer is started with the intent that the middle screen launched.
        ViewerActivity activity = open(shadowOf(middle).getNextStartedActivity());
        waitFor(() -> "00001-a.png".equals(name(activity, 0)));
        assertEquals("1 / 3", text(page(activity, 0), R.id.id_viewer_page_text));
        assertEquals("00002-b.png", name(activity, 1));

        // Revert flips the order, so the last file comes first, and the choice is saved as reverse
        // 1 in the folder's record.
        click(page(activity, 0), R.id.id_viewer_page_revert);
        waitFor(() -> "00003-c.png".equals(name(activity, 0)));
        assertEquals(1, RecordStore.findFolder(activity, dir.getPath()).getReverse());

        // Sharing sends the shown file as a content URI from the app's FileProvider, whose path
        // ends in the folder and file name.
        click(page(activity, 0), R.id.id_viewer_page_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.norderel.imagedownloader.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/trip/00003-c.png"));

        // Back reopens the middle screen and hands it only the folder's name, trip, not its path.
        activity.onBackPressed();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MiddleViewerActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("trip", back.getStringExtra("last_choose_folder"));
    }

    @Test
    public void beforeAndroid11TheRevertButtonTogglesTheMarkerFile() throws Exception {
        File dir = folder("00001-a.png", "00002-b.png");
        ViewerActivity activity = openFolder(dir);
        waitFor(() -> "00001-a.png".equals(name(activity, 0)));
        // SDK_INT is saved and then restored in finally, because the static field would otherwise
        // stay at Q for the code that runs after this test.
        int sdk = Build.VERSION.SDK_INT;
        // Only the clicks run under API 29 (Q); the activity was created under the default level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            click(page(activity, 0), R.id.id_viewer_page_revert);
            waitFor(() -> "00002-b.png".equals(name(activity, 0)));
            // Below Android 11 the reverse state is a .igdrevert file in the folder: the first
            // click creates it, and the second removes it and restores the order.
            assertTrue(new File(dir, ".igdrevert").exists());
            click(page(activity, 0), R.id.id_viewer_page_revert);
            waitFor(() -> "00001-a.png".equals(name(activity, 0)));
            assertFalse(new File(dir, ".igdrevert").exists());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Each event gets a down time equal to its own event time and a y of 100; recycle returns it
     * to MotionEvent's pool after dispatch.
     */
    private static void touch(View view, long time, int action, float x) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void doubleTapZoomsTheImageAndADragPansIt() throws Exception {
        ViewerActivity activity = openFolder(folder("00001-a.png", "00002-b.png"));
        // Waits for the page's image to be decoded and set, not just for the page to exist.
        waitFor(() -> page(activity, 0) != null && ((CustomImageView) page(activity, 0).getView().findViewById(R.id.id_viewer_imageviewer)).getDrawable() != null);
        ImagePageFragment page = page(activity, 0);
        CustomImageView image = page.getView().findViewById(R.id.id_viewer_imageviewer);
        View container = page.getView().findViewById(R.id.id_viewer_image_container);
        // the first frame
        View decor = activity.getWindow().getDecorView();
        // canStartScroll is checked only after this full draw of the window into an offscreen
        // bitmap of the same size.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(page.canStartScroll());

        // Two taps at the same spot 150 ms apart form a double tap, inside the platform's default
        // 300 ms double-tap timeout.
        long t = SystemClock.uptimeMillis();
        touch(container, t, MotionEvent.ACTION_DOWN, 100);
        touch(container, t + 50, MotionEvent.ACTION_UP, 100);
        touch(container, t + 150, MotionEvent.ACTION_DOWN, 100);
        touch(container, t + 200, MotionEvent.ACTION_UP, 100);
        shadowOf(Looper.getMainLooper()).idle();
        // Zooming makes the image wider than its container, and a zoomed page no longer lets the
        // pager start a scroll.
        assertTrue(image.isZoomed());
        assertTrue(image.getWidth() > container.getWidth());
        assertFalse(page.canStartScroll());

        float offset = image.offsetX;
        // A fresh press a second later is not part of the double tap; moving from x 100 to 40 is a
        // 60 px drag to the left, which raises offsetX by 60, within 1.
        touch(container, t + 1000, MotionEvent.ACTION_DOWN, 100);
        touch(container, t + 1050, MotionEvent.ACTION_MOVE, 40);
        assertEquals(offset + 60, image.offsetX, 1);
    }

    /** The main screen's grid of two parsed images, with a long press on the second one opening the viewer. */
    private static ParseActivityFragment parsed(LocalPages pages) throws Exception {
        // Granting storage and the legal agreement in advance lets ParseActivity parse without
        // stopping for either.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IdPref.getInstance().putBoolean("key_legal_agree", true);
        // Two images of different widths, 300 and 320, both reached through img tags on one page.
        pages.page("/a.png", "image/png", png(300, 300)).page("/b.png", "image/png", png(320, 300));
        pages.html("/page.html", "<html><body><img src=\"" + pages.url("/a.png") + "\"><img src=\"" + pages.url("/b.png") + "\"></body></html>");
        // A URL shared as text through ACTION_SEND starts the parse here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParseActivity.class)
                .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, pages.url("/page.html"));
        ParseActivityFragment fragment = Robolectric.buildActivity(ParseActivity.class, intent).setup().get().fragment;
        waitFor(() -> {
            // Parsed items are reached statically by the fragment's key; it is the same list that
            // the viewer later reads and changes.
            List<MediaItem> items = ParseActivityFragment.getParsedItems(fragment.fragmentKey);
            return items != null && items.size() == 2;
        });
        return fragment;
    }

    private static ViewerActivity longPress(ParseActivityFragment fragment, int position) throws Exception {
        // The listener is called directly with a null view and the position as the id.
        fragment.gridView.getOnItemLongClickListener().onItemLongClick(fragment.gridView, null, position, position);
        ViewerActivity activity = open(shadowOf(fragment.getActivity()).getNextStartedActivity());
        waitFor(() -> page(activity, position) != null);
        return activity;
    }

    @Test
    public void parsedItemsViewerSelectsTheItemThatTheGridCounts() throws Exception {
        try (LocalPages pages = new LocalPages()) {
            ParseActivityFragment fragment = parsed(pages);
            ViewerActivity activity = longPress(fragment, 1);
            // The viewer opens on the long-pressed position.
            assertEquals(1, ((ViewPager) activity.findViewById(R.id.id_viewer_pager)).getCurrentItem());

            // Tapping the select panel marks the shared item; both pages show a selected count of
            // 1, and the grid's counter reads selected over total, (1/2).
            click(page(activity, 1), R.id.id_viewer_select_panel);
            assertTrue(ParseActivityFragment.getParsedItems(fragment.fragmentKey).get(1).isSelected());
            assertEquals("(1)", text(page(activity, 1), R.id.id_viewer_select_count_textview));
            assertEquals("(1)", text(page(activity, 0), R.id.id_viewer_select_count_textview));
            assertEquals("(1/2)", fragment.countTextView.getText().toString());
        }
    }

    @Test
    public void videoPageOpensThePlayerAndAPageWithoutVideoShowsTheFailure() throws Exception {
        try (LocalPages pages = new LocalPages()) {
            // Only the post page carries an og:video:secure_url meta tag; the photo page has none.
            pages.html("/post.html", "<html><head><meta property=\"og:video:secure_url\" content=\"" + pages.url("/clip.mp4") + "\" /></head></html>");
            pages.html("/photo.html", "<html><head><title>no video</title></head></html>");
            ParseActivityFragment fragment = parsed(pages);
            List<MediaItem> items = ParseActivityFragment.getParsedItems(fragment.fragmentKey);
            // Pointing each item's alt URL at one of these pages decides what its video icon
            // finds.
            items.get(0).setAltUrl(pages.url("/post.html"));
            items.get(1).setAltUrl(pages.url("/photo.html"));
            ViewerActivity activity = longPress(fragment, 0);

            click(page(activity, 0), R.id.id_viewer_video_icon);
            // The player intent appears only after main-looper work runs, so the test polls for
            // it.
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent play = shadowOf(activity).getNextStartedActivity();
            assertEquals(pages.url("/clip.mp4"), play.getStringExtra("url"));

            VideoViewerActivity player = Robolectric.buildActivity(VideoViewerActivity.class, play).setup().get();
            VideoView video = player.findViewById(R.id.wisely_video_view);
            assertEquals(pages.url("/clip.mp4"), shadowOf(video).getVideoURIString());
            // A playback error shows the fixed toast and closes the player.
            shadowOf(video).getOnErrorListener().onError(null, 1, 0);
            assertEquals("Can not play this video", ShadowToast.getTextOfLatestToast());
            assertTrue(player.isFinishing());

            click(page(activity, 1), R.id.id_viewer_video_icon);
            // With no video on the page, the viewer shows a failure dialog tagged 1001 instead of
            // starting a player.
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("1001") != null);
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("1001"));
        }
    }
}
