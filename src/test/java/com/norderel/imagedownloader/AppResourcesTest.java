/*
 * Checks that the settings layout, inflated through its view binding into a
 * BaseAppCompactActivity, shows the login button text and that setupToolbar installs a support
 * action bar.
 */
package com.norderel.imagedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.binding.SettingsBinding;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test
    public void appActivityShowsTheSettingsLayoutWithItsToolbar() {
        BaseAppCompactActivity activity = Robolectric.buildActivity(BaseAppCompactActivity.class).setup().get();
        // The layout is inflated through its generated binding and set as content, replacing
        // whatever setup had shown, before setupToolbar is called.
        SettingsBinding binding = SettingsBinding.inflate(activity.getLayoutInflater());
        activity.setContentView(binding.getRoot());
        activity.setupToolbar();

        Button login = activity.findViewById(R.id.id_auth_bt);
        assertEquals(activity.getString(R.string.id_login), login.getText().toString());
        assertNotNull(activity.getSupportActionBar());
    }
}
