package app.loader;

import android.view.View;

/**
 * BannerKind gives no-op onResume and onPause, leaving only getView abstract.
 */
public interface ViewTask extends Task {

    View getView();

    void onResume();
    void onPause();
}
