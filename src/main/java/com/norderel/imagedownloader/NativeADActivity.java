/*
 * Activity that requests one kind of ad, named by the 'ad_type' extra, from one of three ad
 * managers and then acts on the scheduler's task callbacks. When a task is ready, interstitial and
 * rewarded tasks are shown, and every branch then finishes the activity; done and end callbacks
 * close it too. A task that becomes ready after the activity has started finishing is handed to
 * the download ad preloader.
 */
package com.norderel.imagedownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.loader.TaskScheduler;
import app.loader.Task;
import app.loader.TaskCallback;
import app.loader.TaskProgressListener;
import app.loader.ViewTask;
import app.loader.InterstitialTask;
import app.loader.NativeTask;
import app.loader.RewardedTask;

import launch.ActivityLauncher;

import ads.DownloadAdPreloader;
import ads.ParseAdHelper;
import ads.ParseAdManager;

public class NativeADActivity extends Activity implements View.OnClickListener, TaskCallback, TaskProgressListener {
    public static final String TAG = NativeADActivity.class.getSimpleName();

    public String adType = null;

    /**
     * An empty type adds no extra, which onCreate treats as invalid, so the activity finishes at
     * once.
     */
    public static void launch(Context context, String type) {
        Intent intent = new Intent(context, NativeADActivity.class);
        if (!TextUtils.isEmpty(type)) {
            intent.putExtra("ad_type", type);
        }
        ActivityLauncher.startActivity(context, intent);
    }

    @Override
    public void onTaskDone(TaskScheduler scheduler) {
        // Skips a second finish when the activity is already closing.
        if (isFinishing()) {
            return;
        }
        finish();
    }

    @Override
    public void onTaskReady(TaskScheduler scheduler, Task task) {
        if (isFinishing()) {
            DownloadAdPreloader.getInstance().addTask(task);
            return;
        }
        // Native and view tasks are not shown here; only interstitial and rewarded tasks are shown
        // before the activity finishes.
        if (task instanceof NativeTask) {
            finish();
        } else if (task instanceof ViewTask) {
            finish();
        } else if (task instanceof InterstitialTask) {
            task.show(this, this);
            // Only the interstitial path also shows the download toast.
            Toast.makeText(this, R.string.id_download_toast, Toast.LENGTH_LONG).show();
            finish();
        } else if (task instanceof RewardedTask) {
            task.show(this, this);
            finish();
        } else {
            Log.e(TAG, "invalid type");
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.id_native_close || view.getId() == R.id.id_banner_close) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            adType = intent.getStringExtra("ad_type");
        }
        // Each known type sends its request to its own manager with this activity as the callback;
        // any other value finishes the activity at once.
        if ("ad_type_download".equals(adType)) {
            DownloadAdPreloader.getInstance().request(0L, this);
        } else if ("ad_type_parsing".equals(adType)) {
            ParseAdManager.getInstance().request(0L, this);
        } else if ("ad_type_parsing_reward".equals(adType)) {
            ParseAdHelper.getInstance().request(0L, this);
        } else {
            Log.e(TAG, "invalid type: " + adType);
            finish();
        }
    }

    @Override
    public void onTaskEnd(Task task) {
        if (isFinishing()) {
            return;
        }
        finish();
    }

    @Override
    public void onTaskStart(Task task) {
    }

    @Override
    public void onBackPressed() {
        // Back navigation is intentionally ignored on this screen.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskUpdate(Task task) {
        // Each update destroys the task that reported it.
        task.destroy();
    }
}
