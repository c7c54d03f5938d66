package res;

import com.norderel.imagedownloader.R;

/**
 * Ids of the video player's views, under the generated R.
 */
public final class Ids {
    public static final int videoView = R.id.wisely_video_view;
    public static final int progressWheel = R.id.wisely_progress_wheel;
}
