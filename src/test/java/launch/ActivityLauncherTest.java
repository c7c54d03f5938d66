/*
 * Checks what ActivityLauncher returns when no activity resolves an intent. Robolectric's
 * checkActivities(true) makes starting an unresolved intent fail instead of being recorded. The
 * test also checks that openMarket falls back to the store's web page.
 */
package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {

    @Test
    public void returnsFalseWhereNothingHandlesTheIntentAndFallsBackToTheStoreWebPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this, Robolectric accepts any intent, and both calls below would report success.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(ActivityLauncher.openUrl(activity, "market://details?id=a.test"));
        assertFalse(ActivityLauncher.startActivityForResult(activity, new Intent("no.such.ACTION"), 1));

        // No store app here: the store's web page opens (the app's own link handler takes https).
        String page = "https://play.google.com/store/apps/details?id=com.norderel.imagedownloader";
        assertTrue(ActivityLauncher.openMarket(activity, "com.norderel.imagedownloader"));
        // The recorded intent is the web-page fallback, carrying the package in its id parameter.
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
