/*
 * Follows a shared page link through ParseActivity to downloaded files, with LocalPages as a local
 * web server: the download button opens the folder chooser, the chosen folder comes back through
 * onActivityResult with request code 10000, the images are saved under numbered names and the
 * result screen opens. The second test pauses the screen before the download so the result screen
 * has to wait for resume. Every step is followed by MainScreenLauncher.settle before its outcome
 * is checked.
 */
package com.norderel.imagedownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.norderel.imagedownloader.utils.ad.DownloadResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import app.crawler.LocalPages;
import app.dialog.AppDialogFragment;
import app.media.MediaStorage;
import config.IdPref;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    /**
     * Encodes a blank RGB square with the given side length as PNG bytes, so saved files can be
     * compared byte for byte.
     */
    private static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void downloadButtonChooserDownloadAndResultScreen() throws Exception {
        // Storage permission is granted and the legal agreement flag stored before the share
        // intent is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IdPref.getInstance().putBoolean("key_legal_agree", true);
        try (LocalPages pages = new LocalPages()) {
            byte[] big1 = png(300);
            byte[] big2 = png(260);
            List<String> referers = new CopyOnWriteArrayList<>();
            pages.page("/big1.png", "image/png", big1);
            // big2 is served by a handler that records each request's Referer header;
            // String.valueOf turns a missing header into the text null.
            pages.server.createContext("/big2.png", ex -> {
                referers.add(String.valueOf(ex.getRequestHeaders().getFirst("Referer")));
                ex.sendResponseHeaders(200, big2.length);
                ex.getResponseBody().write(big2);
                ex.close();
            });
            // The page title later appears in the result screen's title extra, and its two img
            // tags point at the local images.
            pages.html("/page.html", "<html><head><title>Local page</title></head><body><img src=\"" + pages.url("/big1.png")
                    + "\"><img src=\"" + pages.url("/big2.png") + "\"></body></html>");
            Intent share = new Intent(RuntimeEnvironment.getApplication(), ParseActivity.class)
                    .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, pages.url("/page.html"));
            ParseActivity main = Robolectric.buildActivity(ParseActivity.class, share).setup().get();
            MainScreenLauncher.settle();
            ParseActivityFragment fragment = main.fragment;

            // nothing selected: the button downloads all, into a folder chosen under Pictures/ImageDownloader
            fragment.downloadButton.performClick();
            Intent choose = shadowOf(main).getNextStartedActivity();
            assertEquals(ChooseFolderSimpleActivity.class.getName(), choose.getComponent().getClassName());
            // The chooser's root must equal the pictures path computed for the app name string.
            String root = MediaStorage.getPicturesPath(main.getString(R.string.id_imagedownloader), null);
            assertEquals(root, choose.getStringExtra("root_dir"));
            ChooseFolderSimpleActivity chooser = Robolectric.buildActivity(ChooseFolderSimpleActivity.class, choose).setup().get();
            MainScreenLauncher.settle();
            // Accepting the name dialog, tag 0, as it stands creates the folder named by the
            // default_fodler extra under that root.
            AppDialogFragment name = (AppDialogFragment) chooser.getSupportFragmentManager().findFragmentByTag("0");
            chooser.onPositive(name);
            MainScreenLauncher.settle();
            assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
            Intent chosen = shadowOf(chooser).getResultIntent();
            File folder = new File(chosen.getStringExtra("root_dir"));
            assertEquals(new File(root, choose.getStringExtra("default_fodler")), folder);

            // The chosen folder is delivered to the fragment by hand with request code 10000.
            fragment.onActivityResult(10000, Activity.RESULT_OK, chosen);
            MainScreenLauncher.settle();

            // Files are named with a five-digit, one-based index in page order followed by the
            // original name, and must match the served bytes exactly.
            assertArrayEquals(big1, Files.readAllBytes(new File(folder, "00001-big1.png").toPath()));
            assertArrayEquals(big2, Files.readAllBytes(new File(folder, "00002-big2.png").toPath()));
            // The last image request must carry the page URL as its Referer.
            assertEquals(pages.url("/page.html"), referers.get(referers.size() - 1));
            // Dialog 2 is no longer shown once the download has finished.
            assertNull(fragment.dialogBuilder.findDialog(2));
            // After the download, the result screen is started with the folder path and a title
            // containing the page title.
            Intent result = shadowOf(main).getNextStartedActivity();
            assertEquals(DownloadResultActivity.class.getName(), result.getComponent().getClassName());
            assertEquals(folder.getPath(), result.getStringExtra("folder"));
            assertTrue(result.getStringExtra("title").contains("Local page"));
        }
    }

    @Test
    public void aDownloadDoneWhileTheScreenIsPausedShowsItsResultOnResume() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IdPref.getInstance().putBoolean("key_legal_agree", true);
        try (LocalPages pages = new LocalPages()) {
            pages.page("/big.png", "image/png", png(300));
            pages.html("/page.html", "<html><body><img src=\"" + pages.url("/big.png") + "\"></body></html>");
            Intent share = new Intent(RuntimeEnvironment.getApplication(), ParseActivity.class)
                    .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, pages.url("/page.html"));
            ActivityController<ParseActivity> main = Robolectric.buildActivity(ParseActivity.class, share).setup();
            MainScreenLauncher.settle();
            // The folder named paused under the app's pictures path is handed straight to
            // onActivityResult, skipping the chooser screen.
            File folder = new File(MediaStorage.getPicturesPath(main.get().getString(R.string.id_imagedownloader), null), "paused");

            main.get().fragment.downloadButton.performClick();
            assertEquals(ChooseFolderSimpleActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
            // Pausing before delivering the result makes the download finish while the screen is
            // in the background.
            main.pause();
            main.get().fragment.onActivityResult(10000, Activity.RESULT_OK, new Intent().putExtra("root_dir", folder.getPath()));
            MainScreenLauncher.settle();
            assertTrue(new File(folder, "00001-big.png").exists());
            // Drains every started activity; only ad screens may have opened while paused, so the
            // result screen has been held back.
            for (Intent started; (started = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
                assertEquals(NativeADActivity.class.getName(), started.getComponent().getClassName());
            }

            // Resuming starts the held result screen for the same folder.
            main.resume();
            Intent result = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(DownloadResultActivity.class.getName(), result.getComponent().getClassName());
            assertEquals(folder.getPath(), result.getStringExtra("folder"));
        }
    }
}
