/*
 * Tests DownloadResultActivity, the screen shown for a downloaded folder. The screen previews the
 * folder's first images, opens the folder in the viewer through More, and shows its OK button once
 * an ad countdown passes without an ad. Before each test the ad networks are set never to fill,
 * and the app-wide ad manager is initialized and released. The open helper waits for the previews
 * to stop loading, then advances the main looper's clock a minute so the countdown runs out, and
 * asserts that OK shows.
 */
package com.norderel.imagedownloader.utils.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ads.DownloadAdManager;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.norderel.imagedownloader.MainScreenLauncher;
import com.norderel.imagedownloader.R;
import com.norderel.imagedownloader.ViewerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadResultActivityTest {
    /**
     * Gives each test a fresh folder and deletes it afterwards, so no test sees another's files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The host decodes a file on the main thread first; the ad scheduler is app-wide: it starts empty and nothing fills it. */
    @Before
    public void noAd() throws Exception {
        MainScreenLauncher.decodeOnMainThreadFirst();
        AdSettings.setNoFillForTest(true);
        MobileAds.setNoFillForTest(true);
        DownloadAdManager.getInstance().init();
        DownloadAdManager.getInstance().release();
    }

    private DownloadResultActivity open(File folder) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadResultActivity.class)
                .putExtra("title", "4 files").putExtra("folder", folder.getPath());
        DownloadResultActivity activity = Robolectric.buildActivity(DownloadResultActivity.class, intent).setup().get();
        TextView status = activity.findViewById(R.id.id_result_image_load_status);
        String loading = activity.getString(R.string.id_result_loading);
        // Waits, about three seconds at most, while the status is visible and still shows the
        // loading text; the loop ends as soon as either changes.
        for (int i = 0; i < 300 && status.getVisibility() == View.VISIBLE && loading.contentEquals(status.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // no ad comes within the countdown: the OK button shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_download_result_ok_container).getVisibility());
        return activity;
    }

    @Test
    public void showsThreePreviewsOfTheFolderAndMoreOpensItInTheViewer() throws Exception {
        File folder = temp.newFolder("Album");
        // Four 4 by 4 PNGs named 00001-a.png to 00004-a.png, each a solid blue of 60, 120, 180 and
        // 240.
        for (int i = 1; i <= 4; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, "0000" + i + "-a.png"))) {
                Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.rgb(0, 0, 60 * i));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        DownloadResultActivity activity = open(folder);
        assertEquals(View.GONE, activity.findViewById(R.id.id_result_image_load_status).getVisibility());
        for (int id : new int[]{R.id.id_result_image1_container, R.id.id_result_image2_container, R.id.id_result_image3_container}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // the first three files, decoded from storage in name order
        int[] images = {R.id.id_result_image1, R.id.id_result_image2, R.id.id_result_image3};
        for (int i = 0; i < 3; i++) {
            // Each preview must keep the file's 4 px width and exact colour, which PNG's lossless
            // coding preserves; the centre pixel of image 1 is blue 60 and that of image 3 is blue
            // 180.
            Bitmap preview = ((BitmapDrawable) ((ImageView) activity.findViewById(images[i])).getDrawable()).getBitmap();
            assertEquals(4, preview.getWidth());
            assertEquals(Color.rgb(0, 0, 60 * (i + 1)), preview.getPixel(2, 2));
        }
        // More starts the viewer on the same folder and closes this screen.
        activity.findViewById(R.id.id_result_image_more_textview).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(folder.getPath(), viewer.getStringExtra("folder"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyFolderIsNamedAndOkCloses() throws Exception {
        // An empty folder replaces the previews with the empty-folder text and hides More; OK
        // still closes the screen.
        DownloadResultActivity activity = open(temp.newFolder("Empty"));
        TextView status = activity.findViewById(R.id.id_result_image_load_status);
        assertEquals(activity.getString(R.string.id_result_empty_folder), status.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.id_result_image_more_textview).getVisibility());
        activity.findViewById(R.id.id_download_result_ok_container).performClick();
        assertTrue(activity.isFinishing());
    }
}
