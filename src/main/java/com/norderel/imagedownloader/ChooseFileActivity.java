/*
 * Screen that lists the folders under a root directory and returns the one the user taps. start
 * packs the title, root dir, filter, empty-list text and sort direction into the launch intent;
 * onCreate reads them, falls back to a storage directory when no root is given, builds the list
 * and starts a background FolderListTask. The task reports through onFoldersLoaded, which accepts
 * only the result of the task still held in parseTask, matched by start time. A tap highlights the
 * entry and finishes with its path as "selected_path" under RESULT_OK.
 */
package com.norderel.imagedownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.folder.FolderListTask;
import app.folder.FolderParser;
import app.folder.TaskListener;
import app.media.MediaStorage;

import com.norderel.imagedownloader.ui.WiseImageButton;

import java.util.Collections;
import java.util.List;

public class ChooseFileActivity extends BaseAppCompactActivity implements TaskListener, AdapterView.OnItemClickListener {
    public static final String TAG = ChooseFileActivity.class.getSimpleName();

    public String rootDir = null;
    public String filter = null;
    public boolean reverse = false;
    public ListView listView = null;
    public FolderAdapter adapter = null;

    /**
     * Holds the folder task in flight, or null if none. It is cleared when its result arrives and
     * in onDestroy, after which late callbacks are ignored.
     */
    public FolderListTask parseTask = null;

    /**
     * A null activity does nothing. An empty or null title, rootDir, filter or emptyString is left
     * out of the intent, so onCreate applies its own defaults; reverse is put every time.
     */
    public static void start(Activity activity, int requestCode, String title, String rootDir, String filter, String emptyString, boolean reverse) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, ChooseFileActivity.class);
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("title", title);
        }
        if (!TextUtils.isEmpty(rootDir)) {
            intent.putExtra("root_dir", rootDir);
        }
        if (!TextUtils.isEmpty(filter)) {
            intent.putExtra("filter", filter);
        }
        if (!TextUtils.isEmpty(emptyString)) {
            intent.putExtra("empty_string", emptyString);
        }
        intent.putExtra("reverse", reverse);
        activity.startActivityForResult(intent, requestCode);
    }

    public final void startParseTask() {
        // Only one task runs at a time: a call while parseTask is set just logs and returns.
        if (parseTask != null) {
            Log.e(TAG, "mParseFolderTask is not null;");
            return;
        }

        // The old list and selection are cleared before the new task starts. The task runs on
        // AsyncTask's shared thread pool rather than the serial executor.
        clearAdapter();
        parseTask = new FolderListTask(this, rootDir, filter);
        parseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onFoldersLoaded(long startTime, List<FolderParser.FolderEntry> folders) {
        // A result is dropped if the activity is finishing, if onDestroy has cleared parseTask, or
        // if it comes from a task other than the current one (different start time).
        if (isFinishing()) {
            return;
        }

        if (parseTask == null || parseTask.getStartTime() != startTime) {
            return;
        }
        // Clearing parseTask first lets startParseTask run again later.
        parseTask = null;
        adapter.setFolders(folders);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.id_activity_choose_file);
        setupToolbar();

        rootDir = getIntent().getStringExtra("root_dir");
        filter = getIntent().getStringExtra("filter");
        reverse = getIntent().getBooleanExtra("reverse", false);
        String title = getIntent().getStringExtra("title");
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.id_app_name) : title);

        // Without a root dir from the intent, fall back to the app's storage directory. If that is
        // empty too, the screen finishes without setting a result, so the caller gets
        // RESULT_CANCELED.
        if (TextUtils.isEmpty(rootDir)) {
            rootDir = MediaStorage.getStorageDirPath(getString(R.string.id_imagedownloader), null);
        }

        if (TextUtils.isEmpty(rootDir)) {
            Log.e(TAG, "root dir is null");
            finish();
            return;
        }

        View emptyView = findViewById(R.id.id_file_list_empty_view);
        TextView emptyText = (TextView) findViewById(R.id.id_file_empty_textview);
        String emptyString = getIntent().getStringExtra("empty_string");
        if (!TextUtils.isEmpty(emptyString)) {
            emptyText.setText(emptyString);
        }
        listView = (ListView) findViewById(R.id.id_file_listview);
        listView.setEmptyView(emptyView);
        // The adapter starts with no folders, so the list shows emptyView until the task delivers
        // them.
        adapter = new FolderAdapter(this, null, reverse);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        startParseTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling parseTask makes onFoldersLoaded ignore a late result. The adapter is then
        // detached and released, which empties its list and drops its context.
        this.parseTask = null;
        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // selectItem stores the tapped entry's path on the adapter and returnResult reads it back;
        // if no entry is found there, selectedPath keeps its earlier value.
        selectItem(position);
        if (adapter != null) {
            returnResult(adapter.getSelectedPath());
        }
    }

    public final void clearAdapter() {
        if (adapter != null) {
            adapter.setFolders(null);
            adapter.setSelectedPath(null);
        }
    }

    /**
     * Finishes with RESULT_OK even when path is null.
     */
    public final void returnResult(String path) {
        Intent intent = new Intent();
        intent.putExtra("selected_path", path);
        setResult(RESULT_OK, intent);
        finish();
    }

    public final void selectItem(int position) {
        // Once the activity is finishing, taps no longer change the selection.
        if (isFinishing()) {
            return;
        }
        if (adapter != null) {
            FolderParser.FolderEntry entry = adapter.getFolder(position);
            if (entry == null) {
                return;
            }

            adapter.setSelectedPath(entry.getPath());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Caches one row's views and its two text colours, so getView can restyle a recycled row
     * without new lookups or colour resolution.
     */
    public static class FolderViewHolder {
        public int normalColor;
        public int highlightColor;
        public TextView nameView;
        public WiseImageButton menuButton;

        public FolderViewHolder(TextView nameView, WiseImageButton menuButton, int highlightColor, int normalColor) {
            this.nameView = nameView;
            this.menuButton = menuButton;
            this.highlightColor = highlightColor;
            this.normalColor = normalColor;
        }

        public void setIndex(int index) {
            if (menuButton != null) {
                menuButton.setIndex(index);
            }
        }

        public void setHighlighted(boolean highlighted) {
            if (nameView != null) {
                nameView.setTextColor(highlighted ? highlightColor : normalColor);
            }
        }

        public void setName(String name) {
            if (nameView != null) {
                nameView.setText(name);
            }
        }
    }

    /**
     * With reverse set, folders are shown in the reverse of FolderEntry's natural order.
     * Otherwise they use the natural order.
     */
    public static class FolderAdapter extends BaseAdapter {
        public Context context;
        public boolean reverse;
        /**
         * setFolders sorts this list in place, so the caller's list is reordered too.
         */
        public List<FolderParser.FolderEntry> folders;
        public String selectedPath = null;

        public FolderAdapter(Context context, List<FolderParser.FolderEntry> folders, boolean reverse) {
            this.context = context;
            this.folders = folders;
            this.reverse = reverse;
        }

        /**
         * Empties the folder list itself, not only the reference, and drops the context; the
         * adapter can't inflate rows after this.
         */
        public void release() {
            if (folders != null) {
                folders.clear();
            }
            folders = null;
            context = null;
        }

        /**
         * Swapping the arguments inverts FolderEntry's natural order. Example: if a sorts before b
         * naturally, this returns b.compareTo(a), which is positive, so b comes first.
         */
        public static int compareReverse(FolderParser.FolderEntry lhs, FolderParser.FolderEntry rhs) {
            return rhs.compareTo(lhs);
        }

        public void setFolders(List<FolderParser.FolderEntry> folders) {
            // A null list is stored as it is and shows zero rows.
            if (folders != null) {
                if (reverse) {
                    Collections.sort(folders, (FolderAdapter::compareReverse));
                } else {
                    Collections.sort(folders);
                }
            }
            this.folders = folders;
            notifyDataSetChanged();
        }

        public FolderParser.FolderEntry getFolder(int index) {
            // The index must lie within the list; null comes back only when no list is set.
            return folders != null ? folders.get(index) : null;
        }

        @Override
        public int getCount() {
            return folders != null ? folders.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return folders != null ? folders.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            FolderParser.FolderEntry entry = getFolder(position);
            if (entry == null) {
                return null;
            }

            FolderViewHolder holder;
            // A row is inflated only when there is no recycled view. The menu button is hidden and
            // both colours are resolved once and kept in the holder.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.id_choose_folder_item, viewGroup, false);
                TextView nameTextView = (TextView) view.findViewById(R.id.id_folder_name_textview);
                WiseImageButton menuButton = (WiseImageButton) view.findViewById(R.id.id_folder_menu_button);
                menuButton.setVisibility(View.GONE);

                int highlightColor = ContextCompat.getColor(context, R.color.id_highlight);
                int normalColor = ContextCompat.getColor(context, R.color.id_normal_button_text);
                holder = new FolderViewHolder(nameTextView, menuButton, highlightColor, normalColor);
                view.setTag(holder);
            } else {
                holder = (FolderViewHolder) view.getTag();
            }

            if (holder != null) {
                holder.setIndex(position);
                holder.setName(entry.getName());
                // A null selectedPath highlights no row, and a recycled row is reset to the normal
                // colour whenever it isn't the selection. entry.getPath() must not be null here.
                if (entry.getPath().equals(selectedPath)) {
                    holder.setHighlighted(true);
                } else {
                    holder.setHighlighted(false);
                }
            }
            return view;
        }

        public String getSelectedPath() {
            return selectedPath;
        }

        public void setSelectedPath(String selectedPath) {
            this.selectedPath = selectedPath;
        }
    }//End of FolderAdapter
}
