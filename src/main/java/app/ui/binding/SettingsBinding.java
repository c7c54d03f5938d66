/*
 * Binds the settings layout: a toolbar, two buttons and two text views. The inflate overloads
 * build the tree without attaching during inflation and hand the root to bind, which looks up the
 * five children in a fixed order. bind constructs the holder only when every one is present and
 * otherwise throws with the name of the first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.norderel.imagedownloader.R;

import d2.ViewFinder;

public final class SettingsBinding {
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final Button authButton;

  @NonNull
  public final Button authDeleteButton;

  @NonNull
  public final TextView authResultText;

  @NonNull
  public final TextView authTitle;

  @NonNull
  public final Toolbar toolbar;

  public SettingsBinding(@NonNull RelativeLayout root, @NonNull Button authButton,
      @NonNull Button authDeleteButton, @NonNull TextView authResultText,
      @NonNull TextView authTitle, @NonNull Toolbar toolbar) {
    this.root = root;
    this.authButton = authButton;
    this.authDeleteButton = authDeleteButton;
    this.authResultText = authResultText;
    this.authTitle = authTitle;
    this.toolbar = toolbar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  /**
   * Inflates without a parent, so layout parameters on the root element are not applied and the
   * view is not attached.
   */
  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned View is this layout's root, which bind needs;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.id_activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // Lookups run in the order written and stop at the first miss. For example, if both buttons
    // are found but id_auth_result_tv is absent, the break leaves id holding that id, and a
    // missing title or toolbar goes unreported.
    missingId: {
      id = R.id.id_auth_bt;
      Button authButton = ViewFinder.findChildViewById(rootView, id);
      if (authButton == null) {
        break missingId;
      }

      id = R.id.id_auth_delete_bt;
      Button authDeleteButton = ViewFinder.findChildViewById(rootView, id);
      if (authDeleteButton == null) {
        break missingId;
      }

      id = R.id.id_auth_result_tv;
      TextView authResultText = ViewFinder.findChildViewById(rootView, id);
      if (authResultText == null) {
        break missingId;
      }

      id = R.id.id_auth_title;
      TextView authTitle = ViewFinder.findChildViewById(rootView, id);
      if (authTitle == null) {
        break missingId;
      }

      id = R.id.id_toolbar;
      Toolbar toolbar = ViewFinder.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; the cast throws ClassCastException if the
      // root is not a RelativeLayout.
      return new SettingsBinding((RelativeLayout) rootView, authButton, authDeleteButton,
          authResultText, authTitle, toolbar);
    }
    // getResourceName throws Resources.NotFoundException for an id these resources do not contain.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
