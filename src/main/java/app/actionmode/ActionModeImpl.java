/*
 * Implements an appcompat ActionMode that keeps its title, subtitle and custom view on an
 * ActionBarContextView and passes menu events to an ActionMode.Callback. Its MenuBuilder has this
 * object as its callback. Item selections therefore go to onActionItemClicked, and a menu mode
 * change re-runs onPrepareActionMode before the overflow opens. A finished flag makes
 * onDestroyActionMode run at most once.
 */
package app.actionmode;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class ActionModeImpl extends ActionMode implements MenuBuilder.Callback {
    public Context context;
    public ActionBarContextView contextView;
    public ActionMode.Callback callback;
    public MenuBuilder menu;
    public boolean finished;
    public boolean titleOptional;
    public WeakReference<View> customViewRef;

    public ActionModeImpl(Context context, ActionBarContextView view, ActionMode.Callback callback, boolean isTitleOptional) {
        this.context = context;
        this.contextView = view;
        this.callback = callback;
        // New items default to SHOW_AS_ACTION_IF_ROOM, so they become action buttons when the bar
        // has space. The builder uses the view's context, not the context passed in.
        menu = new MenuBuilder(view.getContext())
            .setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.setCallback(this);
        this.titleOptional = isTitleOptional;
    }

    @Override
    public void finish() {
        // Repeated calls return here and nothing resets the flag, so the callback is told of
        // destruction only on the first call.
        if (finished) {
            return;
        }
        finished = true;
        callback.onDestroyActionMode(this);
    }

    @Override
    public View getCustomView() {
        // Only a weak reference is held, so this can return null after the view is collected even
        // though setCustomView was called.
        return customViewRef != null ? customViewRef.get() : null;
    }

    @Override
    public Menu getMenu() {
        return menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater is built on each call, using the context view's context.
        return new SupportMenuInflater(contextView.getContext());
    }

    @Override
    public CharSequence getSubtitle() {
        return contextView.getSubtitle();
    }

    @Override
    public CharSequence getTitle() {
        return contextView.getTitle();
    }

    @Override
    public void invalidate() {
        // Hands the same menu back to onPrepareActionMode so the callback can update its items.
        callback.onPrepareActionMode(this, menu);
    }

    @Override
    public boolean isTitleOptional() {
        return contextView.isTitleOptional();
    }

    @Override
    public void setCustomView(View view) {
        contextView.setCustomView(view);
        // Passing null clears the reference so getCustomView returns null.
        customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setSubtitle(int resId) {
        setSubtitle(context.getString(resId));
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        contextView.setSubtitle(subtitle);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(context.getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        contextView.setTitle(title);
    }

    @Override
    public void setTitleOptionalHint(boolean isTitleOptional) {
        super.setTitleOptionalHint(isTitleOptional);
        // The hint is stored by super and then pushed to the view, which isTitleOptional reads.
        contextView.setTitleOptional(isTitleOptional);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        // A menu mode change re-prepares the items first, so the overflow shows the updated menu.
        invalidate();
        contextView.showOverflowMenu();
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // The callback's result tells MenuBuilder whether the item was handled.
        return callback.onActionItemClicked(this, item);
    }
}
