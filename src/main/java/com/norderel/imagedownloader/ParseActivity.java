/*
 * Hosts the parse screen and, when debug mode or a stored preference turns it on, a left
 * navigation drawer that lists popular posts fetched by a crawler task. Opening the drawer either
 * launches an age-confirmation screen or starts a PopularTask. The task's onComplete callback,
 * matched by task id, rebuilds the DrawerAdapter's rows. Clicking a link row hands its URL to the
 * attached fragment's parseUrl. DrawerToggle forwards drawer open and close events back to the
 * activity and swaps the indicator icon, DrawerMarkTask can swap in a marked icon once a day, and
 * onDestroy detaches these helpers and cancels any running fetch.
 */
package com.norderel.imagedownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import ads.DownloadAdPreloader;
import ads.ParseAdManager;
import com.norderel.imagedownloader.utils.ad.ParseConfirmActivity;
import androidx.core.content.ContextCompat;
import launch.ActivityLauncher;
import app.folder.PopularTask;
import app.folder.PttCrawler;
import config.IdPref;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both the crawler callback and the drawer list click listener itself, so onCreate and
 * loadPopularItems pass "this" for both roles.
 */
public class ParseActivity extends BaseAppCompactActivity implements PopularTask.PopularCallback, AdapterView.OnItemClickListener {

	public final static String TAG = ParseActivity.class.getSimpleName();
	/**
	 * The drawer fields and the adapter stay null when onCreate picks the layout without a drawer,
	 * which is why every method checks them before use.
	 */
	public DrawerLayout drawerLayout = null;
	public DrawerToggle drawerToggle = null;
	public ListView drawerList = null;
	public ParseActivityFragment fragment = null;

	public DrawerAdapter adapter = null;
	/**
	 * Holds the fetch in flight; onComplete drops results whose id differs from this task's, and
	 * closing the drawer cancels and clears it.
	 */
	public PopularTask mGetPopularTask = null;
	public boolean mDrawerOpen = false;

	/**
	 * Set only after a successful, non-empty load; onDrawerOpened skips refetching for three
	 * minutes after it. Starting at 0 lets the first opening always pass.
	 */
	public long lastPopularTime = 0;

	public static void flushStats() {
		DownloadAdPreloader.getInstance().flush();
		ParseAdManager.getInstance().flush();
	}

	/**
	 * Serves as both the drawer listener and the toolbar navigation click listener. onCreate turns
	 * off the built-in indicator, so these methods set the open and closed icons by hand.
	 */
	public static class DrawerToggle extends ActionBarDrawerToggle implements View.OnClickListener {
		public ParseActivity activity;

		public DrawerToggle(ParseActivity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
			super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
			this.activity = activity;
		}

		@Override
		public void onDrawerClosed(View view) {
			super.onDrawerClosed(view);
			this.setHomeAsUpIndicator(R.drawable.id_icon_drawer_close);
			if (activity != null) {
				activity.onDrawerClosed(view);
			}
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);
			this.setHomeAsUpIndicator(R.drawable.id_icon_drawer_open);
			if (activity != null) {
				activity.onDrawerOpened(drawerView);
			}
		}

		@Override
		public void onClick(View v) {
			// After detach() the activity is null, so clicks arriving after onDestroy do nothing.
			if (activity == null || activity.isFinishing() || activity.drawerLayout == null) {
				return;
			}
			if (activity.drawerLayout.isDrawerOpen(Gravity.START)) {
				closeDrawer();
			} else {
				openDrawer();
			}
		}
		
		public final void closeDrawer() {
			activity.drawerLayout.closeDrawer(Gravity.START);
			this.setHomeAsUpIndicator(R.drawable.id_icon_drawer_close);
		}
		
		public final void openDrawer() {
			activity.drawerLayout.openDrawer(Gravity.START);
			this.setHomeAsUpIndicator(R.drawable.id_icon_drawer_open);
		}

		public void detach() {
			this.activity = null;
		}
	
	}

	// Marks the drawer icon at most once a day while the drawer is closed.
	public static class DrawerMarkTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Held weakly so that a task outliving the activity does not keep it in memory.
		 */
		public WeakReference<ParseActivity> activityRef;

		public DrawerMarkTask(ParseActivity activity) {
			activityRef = new WeakReference<ParseActivity>(activity);
		}

		@Override
		public Boolean doInBackground(Void... params) {
			if (activityRef == null) {
				return Boolean.FALSE;
			}
			ParseActivity activity = activityRef.get();
			if (activity == null) {
				return Boolean.FALSE;
			}
			boolean ret = false;
			// Runs on the background thread and stores the new time when it returns true. Example:
			// a last mark 25 hours ago gives timePassed above one day, so it returns true. One 23
			// hours ago returns false. A missing value of 0 always counts as expired.
			long lastUpdateTime = IdPref.getInstance().getLong("key_last_mark_drawer_time", 0L);
			long now = System.currentTimeMillis();
			long day = 24 * 60 * 60 * 1000L;
			long timePassed = now - lastUpdateTime;
			if (timePassed > day) {
				ret = true;
			}
			if (ret) {
				IdPref.getInstance().putLong("key_last_mark_drawer_time", now);
			}

			return ret;
		}

		@Override
		public void onPostExecute(Boolean showDot) {
			super.onPostExecute(showDot);
			if (activityRef == null) {
				return;
			}
			ParseActivity activity = activityRef.get();
			if (activity == null) {
				activityRef = null;
				return;
			}
			// Marks the icon only while the drawer is closed. Opening the drawer later makes
			// DrawerToggle set the open icon over the mark.
			if (activity.drawerToggle != null && activity.drawerLayout != null && !activity.drawerLayout.isDrawerOpen(Gravity.START)) {
				if (showDot) {
					activity.drawerToggle.setHomeAsUpIndicator(R.drawable.id_icon_drawer_close_mark);
				}
			}

			activityRef = null;
		}
	}

	/**
	 * Cached in each row view's tag so recycled rows skip the findViewById lookups.
	 */
	public static class ViewHolder {
		public TextView titleView = null;
		public TextView prefixView = null;

		public ViewHolder(TextView titleTextView, TextView prefixTextView) {
			titleView = titleTextView;
			prefixView = prefixTextView;
		}

		public void setTitle(String title) {
			if (titleView != null) {
				titleView.setText(title);
			}
		}

		public void setPrefix(String prefix, int color) {
			if (prefixView != null) {
				prefixView.setTextColor(color);
				prefixView.setText(prefix);
			}
		}
	}

	/**
	 * A separator row becomes a disabled header. An inner row uses the inner layout. Plain items
	 * serve as headers and status placeholders such as loading or failed.
	 */
	public static class DrawerItem {
		public String title = null;
		public String prefix = null;
		public boolean separator = false;
		public boolean inner = false;

		public DrawerItem() {

		}

		public DrawerItem(String title, String prefix) {
			this.title = title;
			this.prefix = prefix;
		}

		public String getTitle() {
			return title;
		}

		public String getPrefix() {
			return prefix;
		}

		public boolean isInner() {
			return inner;
		}

		public void setInner() {
			inner = true;
		}

		public boolean isSeparator() {
			return separator;
		}

		public void setSeparator(boolean separator) {
			this.separator = separator;
		}
	}

	/**
	 * Always an inner, non-separator row, and the only kind onItemClick acts on.
	 */
	public static class DrawerLinkItem extends DrawerItem {
		public String url = null;

		public DrawerLinkItem(String title, String prefix, String url) {
			this.title = title;
			this.prefix = prefix;
			this.url = url;
			this.inner = true;
			this.separator = false;
		}

		public String getUrl() {
			return url;
		}
	}

	public static class DrawerAdapter extends BaseAdapter {

		public Context context = null;
		public List<DrawerItem> items = new ArrayList<DrawerItem>();

		public DrawerAdapter(Context context) {
			this.context = context;
		}

		public DrawerItem getItemAt(int position) {
			if (items == null) {
				return null;
			}
			if (position >= 0 && position < items.size()) {
				return items.get(position);
			} else {
				return null;
			}
		}

		/**
		 * Afterwards getCount returns 0 and getItemAt returns null, so a list still attached shows
		 * nothing rather than failing.
		 */
		public void release() {
			this.context = null;
			if (items != null) {
				items.clear();
			}
			items = null;
		}

		/**
		 * Keeps the given list itself instead of a copy, then asks the ListView to redraw.
		 */
		public void setItems(List<DrawerItem> list) {
			items = list;
			this.notifyDataSetChanged();

		}

		@Override
		public int getCount() {
			int count = 0;
			if (items != null) {
				count = items.size();
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			if (items == null) {
				return null;
			}
			if (position >= 0 && position < items.size()) {
				return items.get(position);
			} else {
				return null;
			}
		}

		@Override
		public boolean isEnabled(int position) {
			DrawerItem item = this.getItemAt(position);
			if (item == null || item.isSeparator()) {
				return false;
			}
			return true;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			DrawerItem item = this.getItemAt(position);
			if (item == null) {
				return super.getItemViewType(position);
			}
			if (item.isSeparator()) {
				return 0;
			}
			if (item.isInner()) {
				return 2;
			}
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			ViewHolder holder = null;
			DrawerItem item = this.getItemAt(position);
			// Positions outside the list produce no view.
			if (item == null) {
				return null;
			}
			// ListView only passes back a recycled view of the same view type, so a tagged holder
			// always fits the row's layout.
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				int viewType = this.getItemViewType(position);
				if (viewType == 0) {
					itemView = inflater.inflate(R.layout.id_drawer_item_seperator, parent, false);
				} else if (2 == viewType) {
					itemView = inflater.inflate(R.layout.id_drawer_item_inner, parent, false);
				} else if (1 == viewType) {
					itemView = inflater.inflate(R.layout.id_drawer_item, parent, false);
				}

				if (itemView != null) {
					TextView prefixTextView = (TextView) itemView.findViewById(R.id.id_drawer_prefixtext);
					TextView titleTextView = (TextView) itemView.findViewById(R.id.id_drawer_text);
					holder = new ViewHolder(titleTextView, prefixTextView);
					itemView.setTag(holder);
				}
			} else {
				holder = (ViewHolder) itemView.getTag();
			}
			if (holder != null) {
				holder.setTitle(item.getTitle());
				// Only the hot prefix string gets the hot color. Any other prefix, null included,
				// gets the normal color.
				if ("爆".equals(item.getPrefix())) {
					holder.setPrefix(item.getPrefix(), ContextCompat.getColor(context, R.color.id_drawer_item_prefixtext_hot));
				} else {
					holder.setPrefix(item.getPrefix(), ContextCompat.getColor(context, R.color.id_drawer_item_prefixtext));
				}
			}

			return itemView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate " + (savedInstanceState == null ? "null" : "not null"));
		super.onCreate(savedInstanceState);
		// The full layout, which contains the drawer, is used in debug builds or when the
		// preference is on. The drawer setup below uses the same test, so the views it looks up
		// exist.
		boolean enableBeauty = IdPref.getInstance().getBoolean("key_enable_ptt_beauty", false);
		if (!IDApplication.isDebug() && !enableBeauty) {
			this.setContentView(R.layout.id_activity_parse);
		} else {
			this.setContentView(R.layout.id_activity_parse_full);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.id_parse_toolbar);
		if (toolbar != null) {
			toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.id_action_bar_text));
		}
		this.setSupportActionBar(toolbar);
		ActionBar ab = this.getSupportActionBar();

		if (IDApplication.isDebug() || enableBeauty) {
			if (ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setHomeButtonEnabled(true);
			}
			drawerLayout = (DrawerLayout) findViewById(R.id.id_parse_drawer_layout);
			drawerLayout.setVisibility(View.VISIBLE);

			drawerList = (ListView) this.findViewById(R.id.id_parse_left_drawer);
			drawerToggle = new DrawerToggle(this, drawerLayout, toolbar, R.string.id_open, R.string.id_close);
			drawerToggle.syncState();
			// Turning off the built-in indicator and routing navigation clicks to the toggle lets
			// DrawerToggle.onClick open and close the drawer and choose the icon.
			drawerToggle.setDrawerIndicatorEnabled(false);
			drawerToggle.setHomeAsUpIndicator(R.drawable.id_icon_drawer_close);
			drawerToggle.setToolbarNavigationClickListener(drawerToggle);

			drawerLayout.addDrawerListener(drawerToggle);

			adapter = new DrawerAdapter(this);
			drawerList.setAdapter(adapter);
			drawerList.setOnItemClickListener(this);
			new DrawerMarkTask(this).execute();
		}
		this.initAdTimestamps();
		
		// flushStats runs in a later main-thread message, after onCreate has returned, rather than
		// inline.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				flushStats();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (drawerList != null) {
			drawerList.setAdapter(null);
			drawerList.setOnItemClickListener(null);
		}
		drawerList = null;
		if (adapter != null) {
			adapter.release();
		}
		adapter = null;

		// The listener is removed before detach so no drawer event reaches the toggle once its
		// activity is gone.
		if (drawerLayout != null && drawerToggle != null) {
			drawerLayout.removeDrawerListener(drawerToggle);
		}
		drawerLayout = null;
		if (drawerToggle != null) {
			drawerToggle.setToolbarNavigationClickListener(null);
			drawerToggle.detach();
		}
		drawerToggle = null;
		if (mGetPopularTask != null) {
			mGetPopularTask.cancel();
		}
		mGetPopularTask = null;
		this.fragment = null;
	}

	/**
	 * Cancelling here means a half-done fetch never updates a closed drawer, and the next opening
	 * can start a fresh task.
	 */
	public void onDrawerClosed(View drawerView) {
		mDrawerOpen = false;
		if (mGetPopularTask != null) {
			mGetPopularTask.cancel();
		}
		mGetPopularTask = null;
	}

	public void onDrawerOpened(View drawerView) {
		mDrawerOpen = true;
		long now = System.currentTimeMillis();
		// Within three minutes of the last successful load the current rows are kept. Example: at
		// 2 minutes it returns, at 4 minutes it may fetch again.
		if (now - lastPopularTime < 3 * 60 * 1000L) {
			return;
		}
		if (mGetPopularTask == null && adapter != null) {
			// Without the stored agreement a confirm screen opens first, and onActivityResult
			// starts the load only when the user accepts.
			boolean bAgree18Age = IdPref.getInstance().getBoolean("key_ptt_18_agree", false);
			if (!bAgree18Age) {
				showPttConfirm();
			} else {
				loadPopularItems();
			}
		} else {
			Log.e(TAG, "mGetPopularTask return");
		}
	}

	public final void loadPopularItems() {
		if (adapter == null) {
			return;
		}
		// Two rows or fewer means the list is empty, shows a header with one status row, or holds
		// one link. Those cases switch to a header plus a loading row. Longer lists stay visible
		// while the refresh runs.
		if (adapter.getCount() <= 2) {
			List<DrawerItem> newData = new ArrayList<DrawerItem>();
			String txt = getString(R.string.id_beauty_recent_popular);
			DrawerItem item = new DrawerItem(txt, null);
			item.setSeparator(true);
			newData.add(item);
			txt = getString(R.string.id_loading_message);
			item = new DrawerItem(txt, null);
			item.setSeparator(false);
			item.setInner();
			newData.add(item);
			adapter.setItems(newData);
		}
		// PttCrawler receives this activity as both context and PopularCallback, and its
		// completion arrives in onComplete.
		mGetPopularTask = new PttCrawler(this, this);
		mGetPopularTask.start();
	}

	@Override
	public void onComplete(boolean result, List<PopularTask.PopularItem> list, long id) {
		// Ignores results from a cancelled or replaced task, whose id no longer matches.
		if (mGetPopularTask == null || mGetPopularTask.getId() != id) {
			return;
		}
		if (adapter != null) {
			List<DrawerItem> newData = new ArrayList<DrawerItem>();
			String txt = getString(R.string.id_beauty_recent_popular);
			DrawerItem item = new DrawerItem(txt, null);
			item.setSeparator(true);
			newData.add(item);
			// On failure or an empty result the failed row replaces the list only when it has
			// exactly two rows, such as the header and loading placeholder. A longer earlier list
			// stays on screen.
			if (!result || list == null || list.size() <= 0) {
				if (adapter.getCount() == 2) {
					txt = getString(R.string.id_load_failed_message);
					item = new DrawerItem(txt, null);
					item.setSeparator(false);
					item.setInner();
					newData.add(item);
					adapter.setItems(newData);
				}
				return;
			}
			// Null entries are skipped, so the drawer can end up holding only the header.
			for (PopularTask.PopularItem popularItem : list) {
				if (popularItem == null) {
					continue;
				}
				item = new DrawerLinkItem(popularItem.getTitle(), popularItem.getPrefix(), popularItem.getLink());
				newData.add(item);
			}
			lastPopularTime = System.currentTimeMillis();
			adapter.setItems(newData);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter == null) {
			return;
		}
		DrawerItem item = adapter.getItemAt(position);
		// Headers and placeholder rows are not links, so clicking them does nothing.
		if (!(item instanceof DrawerLinkItem)) {
			return;
		}

		String url = ((DrawerLinkItem) item).getUrl();
		if (TextUtils.isEmpty(url)) {
			return;
		}

		// The fragment is set through setFragment. Until then, link clicks are dropped.
		if (this.fragment != null) {
			this.fragment.parseUrl(url);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (isFinishing()) {
			return;
		}
		// The request code matches the one showPttConfirm uses. Declining closes the drawer, and
		// the agreement stays unstored, so the next opening asks again.
		if (requestCode == 10004) {
			if (resultCode == Activity.RESULT_OK) {
				IdPref.getInstance().putBoolean("key_ptt_18_agree", true);
				loadPopularItems();
			} else {
				if (drawerToggle != null) {
					drawerToggle.closeDrawer();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (isFinishing()) {
			super.onBackPressed();
			return;
		}
		// While the drawer is open, back closes it instead of leaving the screen.
		if (mDrawerOpen && drawerLayout != null) {
			drawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	public static void startWithText(Context context, String text) {
		Intent intent = new Intent(context, ParseActivity.class);
		// Clearing the task means the launched screen replaces whatever stack the task held.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Empty or null text launches a plain screen with no ACTION_SEND or extra text.
		if (!TextUtils.isEmpty(text)) {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		ActivityLauncher.start(context, intent);
	}

	public final void showPttConfirm() {
		if (this.isFinishing()) {
			return;
		}
		Intent showIntent = new Intent(this, ParseConfirmActivity.class);
		showIntent.putExtra("from", "ptt");
		showIntent.putExtra("title", "PTT");
		showIntent.putExtra("total_count", 0);
		showIntent.putExtra("load_count", 0);
		ActivityLauncher.startForResult(this, showIntent, 10004);
	}

	/**
	 * Normalizes stored ad times on each creation. The next-show time is set to now when it is
	 * missing (0). When the stored last-click time lies in the future, for example after the
	 * device clock moved back, both times reset to now. The download and leave times are set to
	 * now when they are 0 or in the future.
	 */
	public final void initAdTimestamps() {
		long now = System.currentTimeMillis();
		long storedTime = IdPref.getInstance().getLong("key_next_show_ad_time", 0L);
		if (storedTime == 0) {
			IdPref.getInstance().putLong("key_next_show_ad_time", now);
		}
		storedTime = IdPref.getInstance().getLong("key_last_click_ad_time", 0L);
		if (storedTime > now) {
			IdPref.getInstance().putLong("key_next_show_ad_time", now);
			IdPref.getInstance().putLong("key_last_click_ad_time", now);
		}

		storedTime = IdPref.getInstance().getLong("key_last_show_download_ad_time", 0L);
		if (storedTime == 0 || storedTime > now) {
			IdPref.getInstance().putLong("key_last_show_download_ad_time", now);
		}
		storedTime = IdPref.getInstance().getLong("key_last_show_leave_ad_time", 0L);
		if (storedTime == 0 || storedTime > now) {
			IdPref.getInstance().putLong("key_last_show_leave_ad_time", now);
		}
		storedTime = IdPref.getInstance().getLong("key_last_click_viewer_banner_ad_time", 0L);
		if (storedTime == 0 || storedTime > now) {
			IdPref.getInstance().putLong("key_last_click_viewer_banner_ad_time", 0L);
		}
	}

	public void setFragment(ParseActivityFragment fragment) {
		this.fragment = fragment;
	}
}
