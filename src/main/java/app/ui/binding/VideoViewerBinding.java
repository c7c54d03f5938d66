/*
 * Binds a layout with a single required VideoPlayer view. inflate builds the tree, adds it to a
 * parent only when asked, and calls bind, which checks for the player before wrapping it with the
 * root in a holder.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norderel.imagedownloader.R;
import com.norderel.wiselyui.VideoPlayer;

import d2.ViewFinder;

public final class VideoViewerBinding {
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final VideoPlayer player;

  public VideoViewerBinding(@NonNull RelativeLayout root, @NonNull VideoPlayer player) {
    this.root = root;
    this.player = player;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static VideoViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned View is the layout root itself; a null parent combined
    // with attachToParent set to true fails at addView.
    View root = inflater.inflate(R.layout.id_activity_videoviewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoViewerBinding bind(@NonNull View rootView) {
    // A missing player view is reported by its resource name in a NullPointerException instead of
    // a null field.
    int id = R.id.viewerVideoPlayer;
    VideoPlayer player = ViewFinder.findChildViewById(rootView, id);
    if (player == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast requires the layout root to be a RelativeLayout.
    return new VideoViewerBinding((RelativeLayout) rootView, player);
  }
}
