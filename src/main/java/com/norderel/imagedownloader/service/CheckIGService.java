/*
 * Background worker that runs as an IntentService and also listens for page results. A successful
 * result stores its media items in accounts, and a failed one sets it back to null. Handled
 * intents are skipped when null and otherwise compared against the start action.
 */
package com.norderel.imagedownloader.service;

import android.app.IntentService;
import android.content.Intent;

import app.crawler.PageTask;
import app.download.MediaBatch;
import app.download.MediaItem;

import java.util.List;

/*
 * Checks the IG status in background
 */
public class CheckIGService extends IntentService implements PageTask.ResultListener {
    public static final String TAG = CheckIGService.class.getSimpleName();

    public List<MediaItem> accounts = null;

    public CheckIGService() {
        super("CheckIGService");
    }

    @Override
    public void onResult(boolean success, MediaBatch result, String error) {
        if (success) {
            accounts = result.getItems();
        } else {
            accounts = null;
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        "com.norderel.imagedownloader.ACTION_START_IG_CHECK".equals(intent.getAction());
    }
}
