/*
 * A RelativeLayout that inflates a layout holding a VideoView and a progress wheel, attaches a
 * MediaController, and registers itself as the video's error, prepared and completion listener.
 * The flags prepared, hasError, released and playWhenReady are shared between the public control
 * methods and those callbacks. onPrepared marks readiness, restores savedPosition, hides the wheel
 * and optionally starts playback. savePosition records the position and clears prepared, so that
 * updateLoadingState shows the wheel until the next prepare. Player errors and failed starts are
 * reported through the optional PlayErrorCallback.
 */
package com.norderel.wiselyui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import res.Ids;
import res.LayoutIds;

public class VideoPlayer extends RelativeLayout implements
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    public static final String TAG = VideoPlayer.class.getSimpleName();

    public boolean prepared = false;
    /**
     * Set by onError and cleared by setUrl; while it is set, savePosition keeps the last good
     * position.
     */
    public boolean hasError = false;

    /**
     * Read only in onPrepared; setUrl resets it, so a caller wanting auto-start must set it after
     * calling setUrl.
     */
    public boolean playWhenReady = false;

    /**
     * Once true, every method that checks it returns early; nothing here sets it back.
     */
    public boolean released = false;

    public VideoView videoView = null;
    public MediaController mediaController = null;
    public WiselyProgressWheel progressWheel = null;

    public PlayErrorCallback playErrorCallback = null;

    /**
     * Playback position in milliseconds; 0 means "no seek" in onPrepared, so a saved position of
     * exactly 0 is treated the same as none.
     */
    public int savedPosition = 0;

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * The flag is set first so later callbacks bail out; the controller reference is dropped but
     * videoView is kept.
     */
    public void release() {
        released = true;
        videoView.destroyDrawingCache();
        if (mediaController != null) {
            mediaController.destroyDrawingCache();
            mediaController = null;
        }
    }

    /**
     * Inflating with attachToRoot true adds the views to this layout before they are looked up,
     * and the anchor is set before the controller is handed to the VideoView.
     */
    public final void initViews(Context context) {
        mediaController = new MediaController(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutIds.videoPlayer, this, true);
        videoView = view.findViewById(Ids.videoView);
        progressWheel = view.findViewById(Ids.progressWheel);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
    }

    /**
     * show(5000) keeps the controls visible for five seconds once loading is done.
     */
    public void updateLoadingState() {
        if (released) {
            return;
        }
        if (prepared) {
            progressWheel.setVisibility(View.GONE);
            mediaController.show(5000);
        } else {
            progressWheel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: at 12000 ms this stores 12000 and clears prepared, and the next onPrepared seeks
     * back to 12000.
     */
    public void savePosition() {
        if (released) {
            return;
        }
        if (prepared && !hasError) {
            savedPosition = videoView.getCurrentPosition();
            prepared = false;
        }
    }

    /**
     * Any exception from start becomes a callback, or is dropped if no callback is set.
     */
    public final void startPlayback() {
        if (released) {
            return;
        }
        try {
            videoView.start();
        } catch (Exception e) {
            if (playErrorCallback != null) {
                playErrorCallback.onPlayError();
            }
        }
    }

    public void stopPlayback() {
        if (released) {
            return;
        }
        try {
            videoView.stopPlayback();
        } catch (Exception e) {

        }
    }

    public void setPlayErrorCallback(PlayErrorCallback playErrorCallback) {
        this.playErrorCallback = playErrorCallback;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (released) {
            return;
        }
        try {
            // Rewind near the start once playback has finished
            videoView.seekTo(videoView.getDuration() > 5 ? 4 : 0);
        } catch (Exception e) {

        }
    }

    /**
     * Not guarded by released, so the callback can still fire after release; returning false
     * leaves the VideoView's own error handling in place.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        hasError = true;
        if (playErrorCallback != null) {
            playErrorCallback.onPlayError();
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (released) {
            return;
        }
        prepared = true;
        if (savedPosition != 0) {
            videoView.seekTo(savedPosition);
            mediaController.show(5000);
        }
        progressWheel.setVisibility(View.GONE);
        if (playWhenReady) {
            startPlayback();
        }
    }

    /**
     * Resets the state flags but not savedPosition, so a nonzero old position is applied when the
     * new source prepares.
     */
    public void setUrl(Uri source) {
        hasError = false;
        prepared = false;
        playWhenReady = false;
        videoView.setVideoURI(source);
        videoView.start();
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public void showControllerBriefly() {
        if (released) {
            return;
        }
        mediaController.show(3000);
    }

    /**
     * Invoked from onError and from a failed startPlayback.
     */
    public interface PlayErrorCallback {
        void onPlayError();
    }
}
