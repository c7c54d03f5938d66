/*
 * Shows a URL's parsed media as a selectable grid and sends the chosen items to download. onCreate
 * builds the ImageListPresenter and registers the fragment in FRAGMENTS, and onCreateView wires
 * the views. onActivityCreated then passes a gate: shared text, minimum build, legal agreement and
 * storage permission, ending in a parse or a hint. Dialogs are told apart by numeric ids and
 * answered in onPositive and onCancel, while child screens return by request codes 10000 to 10004
 * through onActivityResult. The presenter drives the screen back through the ImageListView
 * callbacks, such as onParseStarted, showItems and showSelectedCount.
 */
package com.norderel.imagedownloader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norderel.imagedownloader.utils.ad.DownloadResultActivity;
import com.norderel.imagedownloader.utils.ad.ParseConfirmActivity;
import com.norderel.utils.ui.URLImageView;
import com.norderel.wiselyui.WiselyProgressWheel;

import ads.DownloadAdManager;
import ads.DownloadAdPreloader;
import app.hash.AnalyticsTracker;
import config.AppConfig;
import config.IdPref;
import app.dialog.AppDialogFragment;
import app.dialog.BaseDialogManager;
import app.dialog.DefaultDialogBuilder;
import launch.ActivityLauncher;
import loader.ImageLoaderHelper;
import app.media.ImageUrlUtils;
import app.media.MediaStorage;
import app.download.MediaItem;
import app.styleable.ImageListView;
import web.IgWebViewClient;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Screen that parses a URL into a grid of media items and lets the user select and download them.
 * UI state lives in ImageListPresenter; this class shows dialogs, routes clicks and results back
 * to it, and frees its views in onDestroy.
 */
public class ParseActivityFragment extends Fragment
        implements AppDialogFragment.DialogListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, ImageListView,
        IgWebViewClient.PageListener {

    /**
     * Log tag, also returned by getLogTag so the static nested listener can log under the same
     * tag.
     */
    public static final String TAG = ParseActivityFragment.class.getSimpleName();

    /**
     * Created in onCreate and never replaced. Most entry points check presenter.isReleased()
     * first, and onDestroy sets that flag, so callbacks that arrive after destruction return
     * early.
     */
    public ImageListPresenter presenter = null;
    /**
     * Key of this fragment in FRAGMENTS, the creation time in milliseconds as text. It is passed
     * to ViewerActivity so the static lookups can find this instance again.
     */
    public String fragmentKey = null;

    /**
     * Set by openAppSettings and read and cleared by refreshOnResume, so the storage permission is
     * checked again only on the return from the system settings screen.
     */
    public boolean pendingSettingsReturn = false;

    /**
     * Shows and finds dialogs by the numeric "id" in their Bundle. Built in onCreate and released
     * and nulled in onDestroy, so every show method checks it for null.
     */
    public DefaultDialogBuilder dialogBuilder = null;

    /**
     * Activity cached in onCreate and nulled in onDestroy. Code that runs late tests it for null
     * or finishing before it starts screens or shows toasts.
     */
    public FragmentActivity activity = null;

    /**
     * Grid adapter created in onCreateView. showItems fills it, and the static getParsedItems
     * hands out its list.
     */
    public ParseImageAdapter adapter = null;
    public TextView urlTextView = null;

    /**
     * Static registry keyed by fragmentKey so other screens can reach this fragment's items and
     * selection count by key alone (see getParsedItems and adjustSelectedCount). An entry is added
     * in onCreate and removed in onDestroy.
     */
    public static final HashMap<String, ParseActivityFragment> FRAGMENTS = new HashMap<>();
    /**
     * Download and select-all buttons in the footer, both routed through onClick.
     */
    public ImageButton downloadButton = null,
    selectAllButton = null;
    public ToggleButton favoriteToggle = null;
    public GridView gridView = null;
    public WiselyProgressWheel loadMoreProgress = null;
    public MenuItem filterMenuItem = null;
    public View footerView = null;
    public TextView countTextView = null;
    public ToggleButton sortToggle = null;
    public ToggleButton gridCountToggle;
    public View hintContainer = null;
    public TextView hintMessage = null;
    public Button hintButton = null;
    public ImageView hintIcon = null;
    public RelativeLayout mainContainer = null;
    /**
     * Which hint showHint picked last. onClick reads it to decide what the hint button does;
     * showHint stores only 1, 3, 4, 5 or 6.
     */
    public int hintType = 0;

    /**
     * Hidden web view with JavaScript on, driven by IgWebViewClient callbacks to onPageLoaded and
     * onPageChanged.
     */
    public WebView igWebView = null;

    /**
     * Returns clipboard text usable as a URL or a short keyword, or null. Only the first clip item
     * is read. Any exception from the clipboard service also gives null.
     */
    public final String readClipboardUrl() {
        if (presenter.isReleased()) {
            return null;
        }
        if (activity == null) {
            return null;
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return null;
        }

        try {
            ClipDescription description = clipboard.getPrimaryClipDescription();

            //check mime type
            if (description == null
                    || !clipboard.hasPrimaryClip()
                    || !(description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        && !(description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))) {
                return null;
            }

            ClipData data = clipboard.getPrimaryClip();

            if (data == null) {
                return null;
            }

            // The text is accepted if it looks like a URL, or if it is under 15 characters. So
            // "cats" (4 characters) comes back as a keyword, while a 40-character sentence that is
            // not a URL gives null.
            ClipData.Item item = data.getItemAt(0);

            if (item.getText() == null) {
                return null;
            } else if (ImageUrlUtils.looksLikeUrl(item.getText().toString())
                    || item.getText().toString().length() < 15) {
                return item.getText().toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            return  null;
        }
    }

    /**
     * Input dialog id 4 for a URL. The prefilled text is the presenter's current URL if set, else
     * the clipboard text, else the R.string.id_car resource. onPositive parses whatever the user
     * confirms.
     */
    public final void showUrlDialog() {
        String url = getString(R.string.id_car);
        String tempUrl = readClipboardUrl();

        if (!TextUtils.isEmpty(tempUrl)) {
            url = tempUrl;
        }

        if (dialogBuilder != null) {
            Bundle data = new Bundle();
            data.putInt("id", 4);
            data.putString("type", BaseDialogManager.DialogType.input());
            data.putString("title", getString(R.string.id_url_title));
            data.putString("message", getString(R.string.id_url_message_no_igtag));
            data.putString("positive_text", getString(android.R.string.ok));
            data.putString("negative_text", getString(android.R.string.cancel));
            data.putString("default_input_text", !TextUtils.isEmpty(presenter.getUrl()) ? presenter.getUrl() : url);
            data.putBoolean("cancelable", true);

            dialogBuilder.showDialog(data, this);
        }
    }

    /**
     * Runs only on the first load of the hidden web view. Later loads return at once.
     */
    @Override
    public void onPageLoaded(boolean isFirstTime) {
        if (!isFirstTime || igWebView == null) {
            return;
        }

        // the web view is kept invisible
        igWebView.setVisibility(View.INVISIBLE);
        // Scrolls the hidden page 1000 pixels down.
        igWebView.scrollTo(0, 1000);
    }

    public final void openSettings() {
        ActivityLauncher.launch(this, new Intent(activity, SettingsActivity.class));
    }

    /**
     * Does nothing once the activity is gone or finishing, so a late menu tap cannot start a
     * screen from a dead activity.
     */
    public final void openFavorites() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Intent intent = new Intent(activity, FavoriteItemActivity.class);

        // Request code 10001 is handled in onActivityResult: a non-empty "selected_data" extra is
        // parsed as a URL.
        ActivityLauncher.launchForResult(this, intent, 10001);
    }

    public final void openAbout() {
        Intent intent = new Intent(activity, AboutActivity.class);

        ActivityLauncher.launch(this, intent);
    }

    public final void openMiddleViewer() {
        Intent intent = new Intent(activity, MiddleViewerActivity.class);

        ActivityLauncher.launch(this, intent);
    }

    /**
     * Single entry for starting a parse. Empty input is ignored, and while a parse task exists a
     * second request is logged and dropped, so only one parse runs at a time. The hint is hidden
     * before the URL changes and the parse starts.
     */
    public void parseUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (presenter.getParseTask() != null) {
            Log.e(TAG, "parseImageTask != null, can't start parse task");
            return;
        }

        showHint(false);

        presenter.updateUrl(url);
        presenter.startParse(true);
    }

    /**
     * Dialog id 1. Cancelling it reaches onCancel, which cancels the parse.
     */
    public final void showParsingDialog() {
        if (dialogBuilder != null) {
            Bundle data = new Bundle();
            data.putInt("id", 1);
            data.putString("type", BaseDialogManager.DialogType.loading());
            data.putBoolean("cancelable", true);
            data.putString("message", getString(R.string.id_parsing_message));

            dialogBuilder.showDialog(data, this);
        }
    }

    /**
     * Returns true only when the builder exists and reports that dialog id 1 was dismissed.
     * onParseFinished uses this to tell a first load from a load-more.
     */
    public final boolean dismissParsingDialog() {
        return dialogBuilder != null && dialogBuilder.dismissDialog(1);
    }

    /**
     * Dialog id 10 cannot be cancelled. Agreeing stores "key_legal_agree" and continues to the
     * permission check; the negative button finishes the activity through onCancel.
     */
    public final void showLegalDialog() {
        if (dialogBuilder != null) {
            Bundle data = new Bundle();
            data.putInt("id", 10);
            data.putString("type", BaseDialogManager.DialogType.alert());
            data.putBoolean("cancelable", false);
            data.putString("title", getString(R.string.id_legal_title));
            data.putString("message", getString(R.string.id_legal_message));
            data.putString("positive_text", getString(R.string.id_legal_agree));
            data.putString("negative_text", getString(android.R.string.cancel));

            dialogBuilder.showDialog(data, this);
        }
    }

    public final void showIgUserDialog() {
        if (dialogBuilder != null) {
            Bundle data = new Bundle();
            data.putInt("id", 4);
            data.putString("type", BaseDialogManager.DialogType.input());
            data.putString("title", getString(R.string.id_ig_user));
            data.putString("message", getString(R.string.id_ig_user_message));
            data.putString("positive_text", getString(android.R.string.ok));
            data.putString("negative_text", getString(android.R.string.cancel));
            data.putString("default_input_text", "@instagram");
            data.putBoolean("cancelable", true);

            dialogBuilder.showDialog(data, this);
        }
    }

    /**
     * Also input dialog id 4; its prefilled keyword R.string.id_car is parsed like a URL when
     * confirmed.
     */
    public final void showKeywordDialog() {
        if (dialogBuilder != null) {
            Bundle data = new Bundle();
            data.putInt("id", 4);
            data.putString("type", BaseDialogManager.DialogType.input());
            data.putString("title", getString(R.string.id_keyword));
            data.putString("message", getString(R.string.id_keyword_message));
            data.putString("positive_text", getString(android.R.string.ok));
            data.putString("negative_text", getString(android.R.string.cancel));
            data.putString("default_input_text", getString(R.string.id_car));
            data.putBoolean("cancelable", true);

            dialogBuilder.showDialog(data, this);
        }
    }

    /**
     * Dialog id 5, shown when an action needs a URL and none is set. Its OK button opens the URL
     * dialog through onPositive.
     */
    public final void showInputUrlFirstDialog() {
        if (dialogBuilder != null) {
            Bundle data = new Bundle();
            data.putInt("id", 5);
            data.putString("type", BaseDialogManager.DialogType.alert());
            data.putBoolean("cancelable", true);
            data.putString("title", getString(R.string.id_input_url_first_title));
            data.putString("message", getString(R.string.id_input_url_first_message));
            data.putString("positive_text", getString(android.R.string.ok));

            dialogBuilder.showDialog(data, this);
        }
    }

    @Override
    public void showQuotaLimitDialog() {
        if (dialogBuilder != null) {
            Bundle data = new Bundle();
            data.putInt("id", 20);
            data.putString("type", BaseDialogManager.DialogType.alert());
            data.putBoolean("cancelable", true);
            data.putString("title", getString(R.string.id_ig_quota_limit_title));
            data.putString("message", getString(R.string.id_ig_quota_limit_message));
            data.putString("positive_text", getString(android.R.string.ok));
            data.putString("negative_text", getString(android.R.string.cancel));

            dialogBuilder.showDialog(data, this);
        }
    }

    /**
     * Starts ParseConfirmActivity for a result under req. Callers use 10003 for load-more and
     * 10004 for the PTT confirmation, and onActivityResult branches on those codes.
     */
    public final void openParseConfirm(int req, String from, String title, int count, int loadCount, boolean hasAd) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, ParseConfirmActivity.class);

        intent.putExtra("from", from);
        intent.putExtra("title", title);
        intent.putExtra("total_count", count);
        intent.putExtra("load_count", loadCount);
        intent.putExtra("has_reward_ad", hasAd);

        ActivityLauncher.launchForResult(this, intent, req);
    }

    /**
     * Shows or hides the hint area and picks a random hint, but returns before picking when any of
     * the three hint views is missing.
     */
    public final void showHint(boolean visible) {
        if (presenter.isReleased()) {
            return;
        }
        if (hintContainer != null && hintMessage != null && hintIcon != null) {
            hintContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            return;
        }

        Random random = new Random();
        // picks a hint from 1 to 8
        int rand = random.nextInt(99) % 8 + 1;

        hintType = rand;

        String msg;

        switch (rand) {
            // Hint 3 hides the whole hint area even when visible was true; only debug builds set a
            // message.
            case 3:
                hintContainer.setVisibility(View.GONE);
                msg = IDApplication.isDebug() ? getString(R.string.id_hint3_click_arrow) : "";
                hintButton.setVisibility(View.GONE);
                hintIcon.setVisibility(View.GONE);
                break;
            case 1:
                msg = getString(R.string.id_hint1_long_press);
                hintButton.setVisibility(View.VISIBLE);
                hintButton.setText(getString(R.string.id_try_it));
                hintIcon.setVisibility(View.GONE);
                break;
            case 2:
            // Values 2 and 4 both become the rating hint and store hintType 4, so the button opens
            // the store listing.
            case 4:
                hintType = 4;
                msg = getString(R.string.id_hint4_rating);
                hintButton.setVisibility(View.VISIBLE);
                hintButton.setText(getString(R.string.id_i_will));
                hintIcon.setVisibility(View.GONE);
                break;
            case 0:
                msg = getString(R.string.id_hint0_keyword);
                hintButton.setVisibility(View.VISIBLE);
                hintButton.setText(getString(R.string.id_try_it));
                hintIcon.setVisibility(View.GONE);
                break;
            case 6:
                msg = getString(R.string.id_hint6_zoomin);
                hintButton.setVisibility(View.GONE);
                hintIcon.setVisibility(View.GONE);
                break;
            // Values 5, 7 and 8 fall here and store hintType 5, so the button opens the user input
            // dialog.
            default:
                hintType = 5;
                msg =  getString(R.string.id_hint5_iguser);
                hintButton.setVisibility(View.VISIBLE);
                hintButton.setText(getString(R.string.id_try_it));
                hintIcon.setVisibility(View.GONE);
                break;
        }

        hintMessage.setText(msg);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated");

        FragmentActivity activity = getActivity();

        Intent intent = activity == null ? null : activity.getIntent();

        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            String data = intent.getStringExtra(Intent.EXTRA_TEXT);

            presenter.updateUrl(data);
        }

        long buildId = AppConfig.getInstance().getMinBuildId();

        // A build older than the configured minimum shows only the non-cancelable update dialog.
        // The return keeps the legal dialog and parsing from starting.
        if (IDApplication.getBuildId() < buildId) {
            showUpdateDialog();
            return; //not allow user use for lower version
        }

        // Until the user has agreed once, the legal dialog comes first; its positive button later
        // calls checkPermissionThenParse itself.
        if (!IdPref.getInstance().getBoolean("key_legal_agree", false)) {
            showLegalDialog();
        } else {
            checkPermissionThenParse();
        }
    }

    public final void showUpdateDialog() {
        if (dialogBuilder != null) {
            Bundle data = new Bundle();
            data.putInt("id", 12);
            data.putString("type", BaseDialogManager.DialogType.update());
            data.putBoolean("cancelable", false);
            data.putString("title", getString(R.string.id_update_title));
            data.putString("message", getString(R.string.id_update_message));
            data.putString("positive_text", getString(android.R.string.ok));
            data.putString("negative_text", getString(android.R.string.cancel));

            dialogBuilder.showDialog(data, this);
        }
    }

    /**
     * Below API 23 storage access is granted at install time, so parsing goes ahead directly.
     * Otherwise a missing grant leads to a runtime request with code 100, answered in
     * onRequestPermissionsResult.
     */
    public final void checkPermissionThenParse() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            parseOrShowHint();
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            parseOrShowHint();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
    }

    /**
     * Parses the stored URL when one exists; otherwise shows a random hint so the empty screen
     * suggests something to do.
     */
    public final void parseOrShowHint() {
        if (!TextUtils.isEmpty(presenter.getUrl())) {
            parseUrl(presenter.getUrl());
        } else {
            showHint(true);
        }
    }

    @Override
    public void onActivityResult(int req, int resultCode, Intent data) {
        super.onActivityResult(req, resultCode, data);

        if (presenter.isReleased()) {
            return;
        }

        // Folder chooser result from chooseDownloadFolder: a non-empty "root_dir" starts the
        // download into that folder.
        if (req == 10000 && resultCode == Activity.RESULT_OK) {
            String folderPath = data.getStringExtra("root_dir");

            if (!TextUtils.isEmpty(folderPath)) {
                FragmentActivity activity = getActivity();

                presenter.startDownload(folderPath, activity);
            }
        } else if (req == 10001 && resultCode == Activity.RESULT_OK) {
            String selected = data.getStringExtra("selected_data");

            if (!TextUtils.isEmpty(selected)) {
                parseUrl(selected);
            }
        } else if (req == 10002) {
            if (resultCode != Activity.RESULT_OK || presenter.getParseTask() == null) {
                presenter.setParseStatus(ImageListPresenter.ParseStatus.PASESEFAILED, null);
            } else {
                presenter.getParseTask().start();
            }
        } else if (req == 10003) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.onRewardResult(data.getBooleanExtra("has_reward_ad", false));
            } else {
                presenter.onRewardCancelled();
            }
        } else if (req == 10004) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.acceptOver18();
            } else {
                presenter.cancelAll();
            }
        }
    }

    /**
     * Enables or disables a menu item and recolors its whole title with a span,
     * R.color.id_menu_text when enabled and R.color.id_disable when not. A null item, before the
     * options menu exists, is ignored.
     */
    public final void setMenuItemEnabled(MenuItem item, boolean enabled) {
        if (item != null) {
            item.setEnabled(enabled);

            SpannableString title = new SpannableString(item.getTitle());

            title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, enabled ? R.color.id_menu_text : R.color.id_disable)), 0, title.length(), 0);

            item.setTitle(title);
        }
    }

    @Override
    public void onPositive(AppDialogFragment dialog) {
        if (dialog == null || presenter.isReleased()) {
            return;
        }

        int id = dialog.getRequestId();

        // Id 4 covers the URL, user and keyword dialogs. Only an alert fragment carries input
        // text, and empty input does nothing.
        if (id == 4) {
            String url = null;

            if (dialog instanceof AppDialogFragment.AlertDialogFragment) {
                url = ((AppDialogFragment.AlertDialogFragment) dialog).getInputText();
            }

            if (!TextUtils.isEmpty(url)) {
                parseUrl(url);
            }
        } else if (id == 5) {
            showUrlDialog();
        } else if (id == 7) {
            openAppSettings();
        } else if (id == 10) {
            IdPref.getInstance().putBoolean("key_legal_agree", true);
            checkPermissionThenParse();
        } else if (id == 12) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (IDApplication.isDebug()) {
                String url = AppConfig.getInstance().getUpdateUrl();

                ActivityLauncher.openUrl(activity, url);
            } else {
                ActivityLauncher.openMarket(activity, activity.getPackageName());
            }

            activity.finish();
        } else if (id == 20) {
            openSettings();
        }
    }

    @Override
    public void onNegative(AppDialogFragment dialog) {
        onCancel(dialog);
    }

    @Override
    public void onCancel(AppDialogFragment dialog) {
        if (dialog != null) {
            int id = dialog.getRequestId();

            if (1 == id) {
                presenter.cancelParse();
            } else if (2 == id) {
                presenter.cancelDownload();
            } else if (id == 7) {
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            } else if (id == 10) {
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            } else if (id == 12) {
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            } else if (id == 20) {
                if (activity != null && !activity.isFinishing()) {
                    Toast.makeText(activity, R.string.id_ig_quota_limit_cancel_message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onDismiss(AppDialogFragment dialog) {

    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Views are looked up here, but presenter is dereferenced below (sortToggle), so onCreate must
        // already have run.
        View view = inflater.inflate(R.layout.id_fragment_parse, container, false);

        gridView = (GridView) view.findViewById(R.id.image_container_gridview);

        RelativeLayout parentLayout = (RelativeLayout) view.findViewById(R.id.header_container);

        View urlView = inflater.inflate(R.layout.id_parse_viewer_header_url, parentLayout);

        urlTextView = (TextView) urlView.findViewById(R.id.url_textview);
        downloadButton = (ImageButton) view.findViewById(R.id.download_button);
        countTextView = (TextView) view.findViewById(R.id.id_count_textview);
        selectAllButton = (ImageButton) view.findViewById(R.id.select_all_button);
        favoriteToggle = (ToggleButton) urlView.findViewById(R.id.id_favorite_state_button);
        loadMoreProgress = (WiselyProgressWheel) view.findViewById(R.id.id_loadmore_progress);
        footerView = view.findViewById(R.id.id_parse_footer);

        hintContainer = view.findViewById(R.id.id_hint_container);
        hintMessage = (TextView) view.findViewById(R.id.id_hint_message);
        hintButton = (Button) view.findViewById(R.id.id_hint_click_button);
        mainContainer = (RelativeLayout) view.findViewById(R.id.id_parse_main);
        hintIcon = (ImageView) view.findViewById(R.id.id_hint_icon);
        sortToggle = (ToggleButton) view.findViewById(R.id.sort_toggle);
        gridCountToggle = (ToggleButton) view.findViewById(R.id.grid_count_toggle);

        igWebView = (WebView) view.findViewById(R.id.id_ig_webview);

        adapter = new ParseImageAdapter(activity);

        gridView.setAdapter(adapter);
        // Starts with 2 columns; the grid-count toggle later switches between 2 (checked) and 3
        // (unchecked) through the presenter, which calls back setColumnCount.
        gridView.setNumColumns(2);

        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setOnScrollListener(this);

        urlTextView.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        favoriteToggle.setOnCheckedChangeListener(this);
        hintButton.setOnClickListener(this);
        // The toggle is set before its listener is attached, so restoring the saved sort order
        // does not call setSortByName again.
        sortToggle.setChecked(presenter.isSortByName());
        sortToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onSortToggled(buttonView, isChecked));
        gridCountToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onGridCountToggled(buttonView, isChecked));

        // JavaScript is enabled for the hidden web view, and its client reports page events back
        // through onPageLoaded and onPageChanged.
        igWebView.getSettings().setJavaScriptEnabled(true);
        igWebView.setWebViewClient(new IgWebViewClient(this));

        // Without this, onCreateOptionsMenu is never called and filterMenuItem stays null.
        setHasOptionsMenu(true);

        return view;
    }

    private void onSortToggled(CompoundButton buttonView, boolean isChecked) {
        presenter.setSortByName(isChecked);
    }

    private void onGridCountToggled(CompoundButton buttonView, boolean isChecked) {
        presenter.setGridCount(isChecked ? 2 : 3);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onActivityCreated");

        presenter = new ImageListPresenter(this);

        fragmentKey = "" + System.currentTimeMillis();

        FRAGMENTS.put(fragmentKey, this);

        activity = getActivity();

        if (activity instanceof ParseActivity) {
            ((ParseActivity)activity).setFragment(this);
        }

        dialogBuilder = new DefaultDialogBuilder(activity);
    }

    /**
     * Opens this app's page in the system settings and sets pendingSettingsReturn, so
     * refreshOnResume checks the storage permission again on return.
     */
    public final void openAppSettings() {
        if (activity == null) {
            return;
        }
        pendingSettingsReturn = true;

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + activity.getApplication().getPackageName());
        intent.setData(uri);

        ActivityLauncher.launch(this, intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
        menuinflater.inflate(R.menu.id_parseactivity_menu, menu);

        filterMenuItem = menu.findItem(R.id.id_menu_filter);

        super.onCreateOptionsMenu(menu, menuinflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (presenter.isReleased()) {
            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.id_menu_view) {
            openMiddleViewer();
            return true;
        } else if (item.getItemId() == R.id.id_menu_view_favorite) {
            openFavorites();
            return true;
        } else if (item.getItemId() == R.id.id_menu_filter) {
            item.setChecked(!item.isChecked());
            presenter.setUseFiltered(item.isChecked());
            return true;
        } else if (item.getItemId() == R.id.id_menu_about) {
            openAbout();
            return true;
        } else if (item.getItemId() == R.id.id_menu_settings) {
            openSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        FRAGMENTS.remove(fragmentKey);

        if (activity instanceof ParseActivity) {
            ((ParseActivity) activity).setFragment(null);
        }

        presenter.setReleased(true);

        activity = null;

        dialogBuilder.release();
        dialogBuilder = null;

        downloadButton.setOnClickListener(null);
        downloadButton = null;

        urlTextView.setOnClickListener(null);
        urlTextView = null;

        selectAllButton.setOnClickListener(null);
        selectAllButton = null;

        favoriteToggle.setOnCheckedChangeListener(null);
        favoriteToggle = null;

        hintButton.setOnClickListener(null);
        hintButton = null;
        hintIcon = null;

        gridView.setAdapter(null);
        gridView.setOnItemClickListener(null);
        gridView.setOnItemLongClickListener(null);
        gridView.setOnScrollListener(null);
        gridView = null;

        filterMenuItem = null;

        footerView = null;

        adapter.release();
        adapter = null;

        mainContainer.removeAllViews();
        mainContainer = null;

        hintContainer = null;
        hintMessage = null;
        countTextView = null;
        loadMoreProgress = null;

        igWebView.setWebViewClient(null);
        igWebView.destroy();
        igWebView = null;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (presenter.isReleased()) {
            return;
        }
        if (buttonView != null && buttonView.getId() == R.id.id_favorite_state_button) {
            if (isChecked) {
                presenter.saveFavorite();
            } else {
                presenter.deleteFavorite();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (presenter.isReleased()) {
            return;
        }

        if (view == null) {
            return;
        }

        if (view.getId() == R.id.id_hint_click_button) {
            if (hintType == 0) {
                showKeywordDialog();
            } else if (hintType == 1) {
                parseUrl(getString(R.string.id_car));
            } else if (hintType == 2) {
                if (hintMessage != null) {
                    hintMessage.setText(getString(R.string.id_hint_ad_notify));
                }
                if (hintButton != null) {
                    hintButton.setVisibility(View.GONE);
                }
                if (hintIcon != null) {
                    hintIcon.setVisibility(View.VISIBLE);
                }
            } else if (hintType == 4) {
                // Rating hint: opens the store listing for this package.
                ActivityLauncher.openMarket(activity, activity.getPackageName());
            } else if (hintType == 5) {
                showIgUserDialog();
            }
        } else if (view.getId() != R.id.url_textview && TextUtils.isEmpty(presenter.getUrl())) {
            showInputUrlFirstDialog();
            return;
        } else if (view.getId() == R.id.download_button) {
            AnalyticsTracker.getInstance().logDownload(presenter.getSourceType(), presenter.getFolderName());

            // Ad release is posted to the main looper, so it runs after this click handler has
            // finished.
            new Handler(Looper.getMainLooper()).post(() -> {
                releaseDownloadAds();
            });

            // A download with nothing selected selects every item first, so the folder chooser
            // always gets a non-empty selection.
            if (presenter.collectSelectedItems().size() == 0) {
                //select all when no images selected
                presenter.selectAll(true, false);
            }
            chooseDownloadFolder();
        } else if (view.getId() == R.id.url_textview) {
            showUrlDialog();
        } else if (view.getId() == R.id.select_all_button) {
            // Acts only when the clicked view is the cached select-all button.
            if (selectAllButton != view) {
                return;
            }
            presenter.selectAll(false, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position,
                            long id) {

        if (adapter == null) {
            return;
        }

        MediaItem item = adapter.getItemAt(position);
        if (item == null) {
            return;
        }

        item.setSelected(!item.isSelected());

        presenter.updateSelectedCount(presenter.getSelectedCount() + (item.isSelected() ? 1 : -1));

        if (view != null) {
            Object object = view.getTag();

            if (object instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) object;

                holder.bindSelected(item.isSelected());
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterview, View view, int position,
                                   long id) {
        if (adapter == null) {
            return false;
        }

        MediaItem item = adapter.getItemAt(position);
        if (item == null) {
            return false;
        }

        Intent intent = new Intent(activity, ViewerActivity.class);

        intent.putExtra("current_index", position);
        intent.putExtra("parse_fragment_key", fragmentKey);

        ActivityLauncher.launch(this, intent);

        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        //do nothing
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (presenter.isReleased()) {
            return;
        }
        if (view == null) {
            return;
        }

        presenter.onScroll(scrollState, view.getCount(), view.getLastVisiblePosition());
    }

    @Override
    public void onParseFinished(int loadedCount) {
        if (urlTextView != null) {
            urlTextView.setEnabled(true);
        }

        if (favoriteToggle != null) {
            favoriteToggle.setEnabled(true);
        }

        setMenuItemEnabled(filterMenuItem, true);

        if (footerView != null) {
            footerView.setVisibility(View.VISIBLE);
        }

        if (loadMoreProgress != null) {
            loadMoreProgress.setVisibility(View.GONE);
        }

        // The long-press tip appears only when a parsing dialog was open (a first load, not a
        // load-more) and at least one item came back; a first load with none tells of the failure.
        if (dismissParsingDialog()) {
            if (loadedCount > 0) {
                showLongPressTip();
            } else if (activity != null) {
                Toast.makeText(activity, R.string.id_load_failed_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the long-press toast at most five times, counted in IdPref. A stored count of 4
     * becomes 5 and shows it; at 5 nothing is shown.
     */
    public final void showLongPressTip() {
        if (presenter.isReleased()) {
            return;
        }
        int count = IdPref.getInstance().getInt("key_show_long_press_notify_count", 0);
        if (count < 5) {
            count++;
            IdPref.getInstance().putInt("key_show_long_press_notify_count", count);
            Toast.makeText(activity, getString(R.string.id_long_press_view), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onParseStarted(boolean showDialog) {
        if (urlTextView != null) {
            urlTextView.setEnabled(false);
        }

        if (favoriteToggle != null) {
            favoriteToggle.setEnabled(false);
        }

        setMenuItemEnabled(filterMenuItem, false);

        if (footerView != null) {
            footerView.setVisibility(View.GONE);
        }

        if (showDialog) {
            showParsingDialog();
        } else {
            if (loadMoreProgress != null) {
                loadMoreProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void showSortToggle(boolean canSort) {
        sortToggle.setVisibility(canSort ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the folder chooser rooted at the app's pictures directory. The result arrives as
     * request 10000 and is passed to presenter.startDownload. Nothing happens if that directory
     * path is empty.
     */
    public final void chooseDownloadFolder() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Intent intent = new Intent(activity, ChooseFolderSimpleActivity.class);

        String rootDir = MediaStorage.getPicturesPath(getString(R.string.id_imagedownloader), null);

        if (TextUtils.isEmpty(rootDir)) {
            Log.e(TAG, "get dir empty");
            return;
        }

        intent.putExtra("root_dir", rootDir);
        intent.putExtra("add_able", true);
        intent.putExtra("title", getString(R.string.id_choose_download_folder));

        String defaultFolder = presenter.getFolderName();

        if (!TextUtils.isEmpty(defaultFolder)) {
            intent.putExtra("default_fodler", defaultFolder);
        }

        intent.putExtra("add_folder_if_none", true);
        intent.putExtra("rename_folder_if_exists", presenter.shouldRenameFolder());

        ActivityLauncher.launchForResult(this, intent, 10000);
    }

    @Override
    public boolean refreshOnResume() {
        // back from the app settings screen: check the storage permission again
        if (pendingSettingsReturn) {
            // Below API 23 there is nothing to check and the flag is simply cleared; on the finish
            // path it stays set because the method returns first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    activity.finish();
                    return false;
                } else {
                    parseOrShowHint();
                }
            }
            pendingSettingsReturn = false;
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Tells the presenter the screen is no longer in the foreground; onResume sets it back.
        presenter.setResumed(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        presenter.setResumed(true);
    }

    public static String getLogTag() {
        return TAG;
    }

    /**
     * Asks for the PTT confirmation under request 10004 with zero counts and no reward ad.
     */
    @Override
    public void confirmPtt() {
        openParseConfirm(10004, "ptt", "PTT", 0, 0, false);
    }

    @Override
    public void showParsingRewardAd() {
        if (presenter.isReleased()) {
            return;
        }
        if (activity != null) {
            NativeADActivity.launch(activity, "ad_type_parsing_reward");
        }
    }

    @Override
    public void showFavoriteAdded() {
        // Confirms that the current URL was saved as a favorite.
        Toast.makeText(activity, getString(R.string.id_menu_add_favorite), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showDownloadProgress(int max) {
        // Skipped while a progress dialog (id 2) is already showing, so repeated calls do not
        // stack dialogs. It is not cancelable, but its cancel button reaches onCancel, which
        // cancels the download.
        if (dialogBuilder != null && dialogBuilder.findDialog(2) == null) {
            Bundle data = new Bundle();
            data.putInt("id", 2);
            data.putString("type", BaseDialogManager.DialogType.progress());
            data.putString("title", getString(R.string.id_download_title));
            data.putInt("progress_max", max);
            data.putString("negative_text", getString(android.R.string.cancel));
            data.putBoolean("cancelable", false);

            dialogBuilder.showDialog(data, this);
        }
    }

    @Override
    public void updateDownloadProgress(int count) {
        AppDialogFragment dialog = dialogBuilder.findDialog(2);

        if (dialog instanceof AppDialogFragment.ProgressDialogFragment) {
            ((AppDialogFragment.ProgressDialogFragment)dialog).setProgress(count);
        }
    }

    @Override
    public void showUrl(String url) {
        if (urlTextView != null) {
            boolean empty = TextUtils.isEmpty(url);
            String text = empty ? getString(R.string.id_url_button_default_text) : url;
            int textColor = !empty ? R.color.id_normal_button_text : R.color.id_highlight;
            int background = !empty ? R.drawable.id_bg_border_fill_normal : R.drawable.id_bg_border_fill_highlight;

            urlTextView.setText(text);
            urlTextView.setTextColor(ContextCompat.getColor(activity, textColor));
            urlTextView.setBackground(ContextCompat.getDrawable(activity, background));
        }
    }

    @Override
    public void showSelectedCount(int total, int selected) {
        if (adapter != null && countTextView != null) {
            String countText = "(" + selected + "/" + total + ")";
            countTextView.setText(countText);

            if (selectAllButton != null) {
                int icon = R.drawable.id_icon_select_all;
                if (total == 0) {
                    selectAllButton.setImageResource(R.drawable.id_icon_select_all);
                    return;
                }
                selectAllButton.setImageResource(selected == total ? R.drawable.id_icon_unselect_all : icon);
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showTitle(String title) {
        if (activity == null) {
            return;
        }

        if (TextUtils.isEmpty(title)) {
            activity.setTitle(getString(R.string.id_app_name));
        } else {
            activity.setTitle(title);
        }
    }

    @Override
    public void showFavorite(boolean favorite) {
        if (favoriteToggle != null) {
            // Showing the state is not a tap: the save/delete listener is off meanwhile.
            favoriteToggle.setOnCheckedChangeListener(null);
            favoriteToggle.setChecked(favorite);
            favoriteToggle.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void showItems(List<MediaItem> items, boolean shouldSort, boolean sortByName) {
        if (selectAllButton != null) {
            selectAllButton.setEnabled(items != null && items.size() > 0);
        }

        if (adapter != null) {
            adapter.setItems(items, shouldSort, sortByName);
        }
    }

    @Override
    public void showGridCountToggle(boolean canChange) {
        gridCountToggle.setChecked(presenter.getGridCount() == 2);
        gridCountToggle.setVisibility(canChange ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setColumnCount(int count) {
        if (gridView != null) {
            gridView.setNumColumns(count);
        }
    }

    @Override
    public void onPageChanged(String url, boolean finished) {

        // Ignores empty URLs and any URL without "instagram.com".
        if (TextUtils.isEmpty(url) || !url.contains("instagram.com")) {
            return;
        }

        // load the page again once it has finished
        if (igWebView != null && finished) {
            igWebView.loadUrl(url);
        }
    }

    @Override
    public void onDownloadFinished(String title, String folder) {
        dismissProgressDialog();

        DownloadResultActivity.launch(activity, this, title, folder, 10005);
    }

    /**
     * Dismisses download progress dialog id 2; shared by the finished and failed paths.
     */
    public final void dismissProgressDialog() {
        if (dialogBuilder != null) {
            dialogBuilder.dismissDialog(2);
        }
    }

    @Override
    public void onDownloadFailed() {
        dismissProgressDialog();
    }

    @Override
    public void showParsingAd() {
        if (presenter.isReleased()) {
            return;
        }
        if (activity != null) {
            NativeADActivity.launch(activity, "ad_type_parsing");
        }
    }

    @Override
    public void confirmLoadMore(String title, int count, int loadedCount, boolean hasRewardAd) {
        openParseConfirm(10003, "id_loadmore", title, count, loadedCount, hasRewardAd);
    }

    @Override
    public void showDownloadAd() {
        if (presenter.isReleased()) {
            return;
        }
        if (activity != null) {
            NativeADActivity.launch(activity, "ad_type_download");
        }
    }

    /**
     * Holds one grid cell's views, stored as the cell's tag so recycled cells skip findViewById.
     * Every bind method ignores a missing view, so the same holder works for layouts without some
     * of them.
     */
    public static class ViewHolder {
        public final URLImageView imageView;

        public final TextView childCountView;

        public final TextView dateView;

        public final TextView likeView;

        public final ViewGroup likeContainer;

        public final RelativeLayout selectMask;

        public final ImageView videoIcon;

        public ViewHolder(URLImageView imageView, TextView childCountView, TextView dateView, TextView likeView, ViewGroup likeContainer, RelativeLayout selectMask, ImageView videoIcon) {
            this.imageView = imageView;
            this.childCountView = childCountView;
            this.dateView = dateView;
            this.likeView = likeView;
            this.likeContainer = likeContainer;
            this.selectMask = selectMask;
            this.videoIcon = videoIcon;
        }

        public URLImageView getImageView() {
            return imageView;
        }

        /**
         * Picks a format by magnitude: under 1000 the plain number, under a million thousands with
         * one decimal, above that millions. For example 999 shows "999", 1500 becomes 1.5 with the
         * thousands string and 2,300,000 becomes 2.3 with the millions string. Negative counts
         * give an empty string.
         */
        public final String formatLikeCount(Context context, long count) {
            if (count < 0) {
                return "";
            } else if (count < 1000L) {
                return context.getString(R.string.id_like_count, "" + count);
            } else if (count < 1000000L) {
                return context.getString(R.string.id_like_count_k, new DecimalFormat("#.0").format((double) count / 1000.0));
            } else {
                return context.getString(R.string.id_like_count_m, new DecimalFormat("#.0").format((double) count / 1E06));
            }
        }

        /**
         * createAt is taken as epoch milliseconds and shown as yyyy/MM/dd in the default locale;
         * zero or negative hides the date view.
         */
        public void bindDate(long createAt) {
            if (dateView == null) {
                return;
            }
            if (createAt > 0) {
                Date date = new Date(createAt);

                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

                String dateStr = format.format(date);

                dateView.setText(dateView.getContext().getString(R.string.id_image_info, dateStr));

                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the placeholder at once and stores the URL on the view; getView reads that URL
         * back to start the load.
         */
        public void bindImage(int drawableId, String url) {
            if (imageView != null) {
                imageView.setImageResource(drawableId);
                imageView.setUrl(url);
            }
        }

        /**
         * Non-positive counts hide the whole like container rather than showing zero.
         */
        public void bindLikes(long count) {
            if (likeView != null && likeContainer != null) {
                if (count > 0) {
                    likeView.setText(formatLikeCount(likeView.getContext(), count));
                    likeContainer.setVisibility(View.VISIBLE);
                } else {
                    likeContainer.setVisibility(View.GONE);
                }
            }
        }

        public void bindChildCount(String count) {
            if (childCountView != null) {
                childCountView.setText(count);
            }
        }

        public void bindSelected(boolean selected) {
            if (selectMask != null) {
                selectMask.setVisibility(selected? View.VISIBLE : View.GONE);
            }
        }

        public void bindChildVisible(boolean show) {
            if (childCountView != null) {
                childCountView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }

        public void bindVideoIcon(boolean videoSupported) {
            if (videoIcon != null) {
                videoIcon.setVisibility(videoSupported ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Glide listener for one cell load. It records the outcome in the item's cookies field, which
     * getView reads to choose between the error icon and a reload. Both callbacks return false so
     * Glide still updates the target itself.
     */
    public static class ImageLoadListener implements RequestListener<Bitmap> {
        public MediaItem item;
        public URLImageView imageView;

        public ImageLoadListener(MediaItem item, URLImageView imageView) {
            this.item = item;
            this.imageView = imageView;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            finish(null);

            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            if (e != null) {
                Log.e(ParseActivityFragment.getLogTag(), "ImageLoader load error: " + e.getMessage());
            }

            // The view may have been recycled for another item; the error icon is set only if the
            // view's URL still equals this item's URL or thumbnail URL.
            if (imageView != null && item != null && !TextUtils.isEmpty(imageView.getUrl())) {
                String url = imageView.getUrl();
                if (url.equals(item.getUrl()) || url.equals(item.getThumbUrl())) {
                    imageView.setImageResource(R.drawable.id_icon_error);
                }
            }

            // Marks the item with "downloadfailed", so later getView calls show the error icon
            // without loading again.
            finish("downloadfailed");
            return false;
        }

        /**
         * Stores the given value in the item's cookies and drops both references, so the listener
         * holds neither the item nor the view after the first callback.
         */
        public final void finish(String cookies) {
            if (item != null) {
                item.setCookies(cookies);
                item = null;
            }
            imageView = null;
        }
    }

    /**
     * Grid adapter over a list of MediaItem held by reference. It builds cells through ViewHolder
     * and starts thumbnail loads with ImageLoadListener.
     */
    public static class ParseImageAdapter extends BaseAdapter {
        public List<MediaItem> items = null;
        public Context context;

        public ParseImageAdapter(Context context) {
            this.context = context;
        }

        /**
         * clear() empties the list object itself, which the static getParsedItems may have handed
         * out, before the reference and context are dropped.
         */
        public void release() {
            if (items != null) {
                items.clear();
            }
            items = null;
            context = null;
        }

        /**
         * When shouldSort is true the list is sorted in place: natural order of MediaItem when
         * sortByName is true, otherwise by ascending id. The caller's list is kept by reference, not
         * copied.
         */
        public void setItems(List<MediaItem> items, boolean shouldSort, boolean sortByName) {
            this.items = items;
            if (items != null && shouldSort) {
                if (sortByName) {
                    Collections.sort(items);
                } else {
                    // Ascending by id: for ids 7 and 3 the comparator returns 4, so 3 sorts first.
                    Collections.sort(items, (u, v) -> u.getId() - v.getId());
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        /**
         * Every row reports id 0.
         */
        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Returns null for a missing list or any index outside 0..size-1 instead of throwing; the
         * click handlers rely on that.
         */
        public MediaItem getItemAt(int index) {
            if (items == null || items.size() == 0 || index < 0 || index >= items.size()) {
                return null;
            } else {
                return items.get(index);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaItem item = (MediaItem) getItem(position);

            if (item == null) {
                return null;
            }

            ViewHolder holder = null;

            // A new cell gets a holder saved as its tag, and a recycled cell reuses the one in its
            // tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.id_parse_image_preview, parent, false);

                URLImageView imageView = (URLImageView) convertView.findViewById(R.id.preview_imageview);
                RelativeLayout selectMask = (RelativeLayout) convertView.findViewById(R.id.select_mask_layout);
                ImageView videoIcon = (ImageView) convertView.findViewById(R.id.id_preview_video_icon);
                TextView childCount = (TextView) convertView.findViewById(R.id.id_preview_child_number_textview);
                TextView dateView = (TextView) convertView.findViewById(R.id.dateTextView);
                TextView likeView = (TextView) convertView.findViewById(R.id.likeTextView);
                ViewGroup likeContainer = (ViewGroup) convertView.findViewById(R.id.likeContainer);

                holder = new ViewHolder(imageView, childCount, dateView, likeView, likeContainer, selectMask, videoIcon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null) {
                // Items marked failed by ImageLoadListener show the error icon and are not loaded
                // again; the rest show the wait icon and load from the thumbnail URL just stored
                // on the view, with the item's request headers.
                if ("downloadfailed".equals(item.getCookies())) {
                    holder.bindImage(R.drawable.id_icon_error, item.getThumbUrl());
                } else {
                    holder.bindImage(R.drawable.icon_wait, item.getThumbUrl());

                    ImageLoaderHelper.load(holder.getImageView(), holder.getImageView().getUrl(), item.getRequestHeaders(), holder.getImageView(), new ImageLoadListener(item, holder.getImageView()));
                }

                // Only video items show a variant count, date and likes; other items pass 0 so
                // those views hide.
                if (item instanceof MediaItem.VideoItem) {
                    MediaItem.VideoItem videoItem = (MediaItem.VideoItem) item;
                    int childCount = videoItem.getVariantCount();

                    if (childCount > 0) {
                        holder.bindChildCount("" + childCount);
                        holder.bindChildVisible(true);
                    } else {
                        holder.bindChildVisible(false);
                    }
                    holder.bindDate(videoItem.getCreatedAt());
                    holder.bindLikes(videoItem.getLikeCount());
                } else {
                    holder.bindChildVisible(false);
                    holder.bindDate(0L);
                    holder.bindLikes(0L);
                }
                holder.bindSelected(item.isSelected());
                // The video icon appears whenever the item has a non-empty alternate URL.
                holder.bindVideoIcon(!TextUtils.isEmpty(item.getAltUrl()));
            }

            return convertView;
        }
    }

    /**
     * Dialog id 7 after the storage permission is refused. Its positive button opens the app
     * settings, and its negative button finishes the activity through onCancel.
     */
    public final void showRejectDialog() {
        if (dialogBuilder != null) {
            Bundle data = new Bundle();
            data.putInt("id", 7);
            data.putString("type", BaseDialogManager.DialogType.alert());
            data.putBoolean("cancelable", false);
            data.putString("title", getString(R.string.id_reject_hint_title));
            data.putString("message", getString(R.string.id_reject_hint_message));
            data.putString("positive_text", getString(R.string.id_reject_hint_goto));
            data.putString("negative_text", getString(android.R.string.cancel));

            dialogBuilder.showDialog(data, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (presenter.isReleased()) {
            return;
        }
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                parseOrShowHint();
            } else {
                showRejectDialog();
            }
        }
    }

    /**
     * Releases both download ad singletons; onClick posts this before a download starts.
     */
    public static void releaseDownloadAds() {
        DownloadAdPreloader.getInstance().release();
        DownloadAdManager.getInstance().release();
    }

    /**
     * For screens outside this fragment that have already flipped an item's selection: it moves
     * the registered fragment's count by one in that direction and returns the new count. For
     * example 5 with a newly deselected item gives 4. An empty key, an item without URL, or no
     * live fragment returns 0 and changes nothing.
     */
    public static int adjustSelectedCount(String key, MediaItem item) {
        if (TextUtils.isEmpty(key) || item == null || TextUtils.isEmpty(item.getUrl())) {
            return 0;
        }

        ParseActivityFragment fragment = FRAGMENTS.get(key);

        if (fragment != null && !fragment.presenter.isReleased() && fragment.adapter != null) {
            fragment.presenter.updateSelectedCount(fragment.presenter.getSelectedCount() + (item.isSelected() ? 1 : -1));

            return fragment.presenter.getSelectedCount();
        }

        return 0;
    }

    /**
     * Returns the adapter's live list itself, so changes made through it, such as selection flags,
     * show in this grid. An empty key or no live fragment gives a new empty list.
     */
    public static List<MediaItem> getParsedItems(String key) {
        if (TextUtils.isEmpty(key)) {
            return new ArrayList<>();
        }

        ParseActivityFragment fragment = FRAGMENTS.get(key);

        if (fragment != null && !fragment.presenter.isReleased() && fragment.adapter != null) {
            return fragment.adapter.items;
        } else {
            return new ArrayList<>();
        }
    }
}
