/*
 * Base activity that drops saved fragment state from the instance bundle. It also sets up the
 * toolbar so that its up arrow acts as the back button.
 */
package com.norderel.imagedownloader;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class BaseAppCompactActivity extends AppCompatActivity {
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Removing the "android:fragments" entry after super has written it means fragments are
        // not restored from saved state when the activity is recreated.
        Parcelable p = outState.getParcelable("android:fragments");
        if (p != null) {
            outState.remove("android:fragments");
        }
    }

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.id_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The navigation icon calls onBackPressed, so up behaves like back instead of navigating
        // to a parent activity.
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }
}
