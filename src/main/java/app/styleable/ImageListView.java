package app.styleable;

import app.download.MediaItem;

import java.util.List;

/**
 * The main screen as ImageListPresenter sees it; ParseActivityFragment implements it.
 */
public interface ImageListView {
    void showItems(List<MediaItem> items, boolean shouldSort, boolean asc);

    void showTitle(String title);

    void showUrl(String url);

    void showSelectedCount(int total, int selected);

    void setColumnCount(int count);

    void showGridCountToggle(boolean canChange);

    void showSortToggle(boolean canSort);

    /**
     * False when the screen is closing and the presenter should not replay its state.
     */
    boolean refreshOnResume();

    void onParseStarted(boolean isNotifyAdapter);

    void onParseFinished(int loadedCount);

    void onPageChanged(String url, boolean finished);

    void confirmLoadMore(String title, int count, int loadedCount, boolean hasRewardAd);

    void confirmPtt();

    void showQuotaLimitDialog();

    void showFavoriteAdded();

    void showFavorite(boolean favorite);

    void showDownloadProgress(int max);

    void updateDownloadProgress(int count);

    void onDownloadFinished(String title, String folder);

    void onDownloadFailed();

    void showDownloadAd();

    void showParsingAd();

    void showParsingRewardAd();
}
