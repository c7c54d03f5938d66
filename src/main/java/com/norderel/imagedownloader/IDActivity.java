/*
 * Entry activity with no UI of its own. It takes a text or link from the launching intent, passes
 * it to ParseActivity and finishes at once.
 */
package com.norderel.imagedownloader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class IDActivity extends Activity {
    public static final String TAG = "IDActivity";

    public final void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "action: " + action);

            String text = null;
            // Shared text and the new-IG notification action carry the text in EXTRA_TEXT, while a
            // VIEW intent carries it as its data URI. Other actions leave text null, and
            // ParseActivity is still started with it.
            if (Intent.ACTION_SEND.equals(action) || "com.norderel.imagedownloader.NOTIFY_NEW_IG".equals(action)) {
                text = intent.getStringExtra(Intent.EXTRA_TEXT);
            } else if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    text = uri.toString();
                }
            }

            ParseActivity.startWithText(this, text);
        }

        // finish runs even when there is no intent, so this activity never stays open.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
    }
}
