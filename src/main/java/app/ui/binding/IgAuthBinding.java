/*
 * Binds a layout whose only required child is a WebView. inflate builds the tree, attaches it to a
 * parent only on request, and passes the root to bind, which checks for the WebView before
 * wrapping both views in a holder.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norderel.imagedownloader.R;

import d2.ViewFinder;

public final class IgAuthBinding {
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final WebView webView;

  public IgAuthBinding(@NonNull RelativeLayout root, @NonNull WebView webView) {
    this.root = root;
    this.webView = webView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static IgAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since addView is called on it after
   * inflation.
   */
  @NonNull
  public static IgAuthBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.id_activity_igauth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IgAuthBinding bind(@NonNull View rootView) {
    // With a single lookup no labeled block is needed; a missing WebView is reported by its
    // resource name in a NullPointerException.
    int id = R.id.id_igauth_webview;
    WebView webView = ViewFinder.findChildViewById(rootView, id);
    if (webView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The layout root must be a RelativeLayout, otherwise this cast throws ClassCastException.
    return new IgAuthBinding((RelativeLayout) rootView, webView);
  }
}
