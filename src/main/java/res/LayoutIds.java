package res;

import com.norderel.imagedownloader.R;

/**
 * Layout of the video player.
 */
public final class LayoutIds {
    public static final int videoPlayer = R.layout.wisely_video_player;
}
