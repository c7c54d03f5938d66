/*
 * Exercises IdPref, the app's preference singleton, under Robolectric. Reads return the caller's
 * defaults before anything is stored. Boolean, string, int and long values come back after a put.
 * The counter helpers addAndGet and cycleInt are also tested. The first test reads the id_config
 * shared-preferences file directly, and checks IDApplication.isPtt18Agreed after key_ptt_18_agree
 * is written, so it covers both storage and a reader outside IdPref.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norderel.imagedownloader.IDApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdPrefTest {

    @Test
    public void valuesGoThroughThePrefProviderIntoStorage() {
        IdPref pref = IdPref.getInstance();
        // Expects nothing stored yet, as on a new install.
        assertFalse(IDApplication.isPtt18Agreed());
        assertEquals("", pref.getString(IdPref.KEY_IG_COOKIE, ""));
        assertEquals(2, pref.getInt("key_grid_count", 2));

        pref.putBoolean("key_ptt_18_agree", true);
        pref.putString(IdPref.KEY_IG_COOKIE, "sessionid=1");
        pref.putInt("key_grid_count", 3);
        // 1L << 40 is 1099511627776, beyond int range, so the read below only matches if the value
        // is kept as a full long.
        pref.putLong("key_next_show_ad_time", 1L << 40);

        assertTrue(IDApplication.isPtt18Agreed());
        assertEquals("sessionid=1", pref.getString(IdPref.KEY_IG_COOKIE, ""));
        assertEquals(3, pref.getInt("key_grid_count", 2));
        assertEquals(1L << 40, pref.getLong("key_next_show_ad_time", 0L));
        // kept where a new instance, or another process through the provider, reads them
        assertEquals("sessionid=1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("id_config", 0).getString("key_ig_cookie", null));
    }

    @Test
    public void countersCountFromTheStoredValueAndCyclesWrapPastMax() {
        IdPref pref = IdPref.getInstance();
        assertEquals(1, pref.addAndGet("key_export_favorite_count", 1));
        assertEquals(2, pref.addAndGet("key_export_favorite_count", 1));
        // Seeding -1 shows addAndGet adds to the stored value: -1 + 1 = 0, then 0 + 1 = 1.
        pref.putInt("key_parse_image_count", -1);
        assertEquals(0, pref.addAndGet("key_parse_image_count", 1));
        assertEquals(1, pref.addAndGet("key_parse_image_count", 1));

        // With a step of 1 and a max of 2, the results run 1, then 2, then wrap to 0 instead of
        // reaching 3.
        assertEquals(1, pref.cycleInt("key_current_favorite_sort_type", 1, 2));
        assertEquals(2, pref.cycleInt("key_current_favorite_sort_type", 1, 2));
        assertEquals(0, pref.cycleInt("key_current_favorite_sort_type", 1, 2));
    }
}
