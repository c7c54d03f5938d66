/*
 * Activity that opens the folder chooser rooted at the app's pictures folder, then opens
 * ViewerActivity on the folder picked there. It calls finish on every path, whether the chooser
 * cannot start, returns nothing or returns a folder.
 */
package com.norderel.imagedownloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.media.MediaStorage;

public class MiddleViewerActivity extends Activity {
    public final static String TAG = "MiddleViewerActivity";

    /**
     * Passes on the folder picked last time, when the intent carries one, and turns off adding
     * folders in the chooser.
     */
    public final void launchFolderChooser() {
        String lastFolder = null;
        Intent intent = getIntent();
        if (intent != null) {
            lastFolder = intent.getStringExtra("last_choose_folder");
        }
        Intent chooseIntent = new Intent(MiddleViewerActivity.this, ChooseFolderSimpleActivity.class);
        String rootFolder = MediaStorage.getPicturesPath(getString(R.string.id_imagedownloader), null);
        if (TextUtils.isEmpty(rootFolder)) {
            Log.e(TAG, "get dir empty");
            finish();
            return;
        }
        chooseIntent.putExtra("root_dir", rootFolder);
        chooseIntent.putExtra("add_able", false);
        chooseIntent.putExtra("title", MiddleViewerActivity.this.getString(R.string.id_choose_viewer_folder));
        if (!TextUtils.isEmpty(lastFolder)) {
            chooseIntent.putExtra("last_choose_fodler", lastFolder);
        }
        // Request code 100 is the one matched in onActivityResult.
        startActivityForResult(chooseIntent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                String folder = data.getStringExtra("root_dir");
                // A cancelled or empty result opens no viewer.
                if (!TextUtils.isEmpty(folder)) {
                    Intent intent = new Intent(MiddleViewerActivity.this, ViewerActivity.class);
                    intent.putExtra("folder", folder);
                    startActivity(intent);
                }
            }
        }
        // Finishes for every request code and result.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchFolderChooser();
    }
}
