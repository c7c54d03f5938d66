/*
 * Holds typed references to the views of the download-result layout: title, message, OK and close
 * controls, a progress area, three result image slots with their containers and guidelines, and a
 * native-ad block. The inflate overloads build the view tree and pass its root to bind. Bind looks
 * up each of the 27 required children and constructs the holder only when all are present;
 * otherwise it throws. Every reference is final, so a holder stays tied to the single tree it was
 * bound against.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Guideline;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.norderel.imagedownloader.R;

import d2.ViewFinder;

/**
 * The public constructor checks nothing; bind is the path that confirms each view exists before
 * calling it, so direct construction skips those checks.
 */
public final class DownloadResultBinding {
  /**
   * Top of the inflated layout; bind requires it to be a RelativeLayout, and lookups for every
   * other field are made beneath it.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final RelativeLayout nativeExpressAdContainer;

  @NonNull
  public final TextView okText;

  @NonNull
  public final LinearLayout okContainer;

  @NonNull
  public final RelativeLayout progressContainer;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ImageView image1;

  @NonNull
  public final RelativeLayout image1Container;

  @NonNull
  public final ImageView image2;

  @NonNull
  public final RelativeLayout image2Container;

  /**
   * Guideline is a ConstraintLayout positioning helper, so this field and the other two guidelines
   * mark positions inside the image area rather than drawing anything.
   */
  @NonNull
  public final Guideline image2Guideline;

  @NonNull
  public final ImageView image3;

  @NonNull
  public final RelativeLayout image3Container;

  @NonNull
  public final Guideline image3Guideline;

  @NonNull
  public final RelativeLayout imageContainer;

  @NonNull
  public final TextView imageLoadStatus;

  @NonNull
  public final TextView imageMoreText;

  @NonNull
  public final Guideline moreGuideline;

  /**
   * The ad-block fields are typed with the ad library's MediaView and NativeAdLayout, so that
   * library has to be present for this class to load.
   */
  @NonNull
  public final MediaView resultAdIcon;

  @NonNull
  public final AppCompatTextView resultAdTv;

  @NonNull
  public final AppCompatTextView resultAdAction;

  @NonNull
  public final NativeAdLayout resultAdContainer;

  @NonNull
  public final AppCompatTextView resultAdContent;

  @NonNull
  public final RelativeLayout resultAdOption;

  @NonNull
  public final AppCompatTextView resultAdSponsored;

  @NonNull
  public final AppCompatTextView resultAdTitle;

  public DownloadResultBinding(@NonNull RelativeLayout root, @NonNull ImageButton closeButton,
      @NonNull TextView messageText, @NonNull RelativeLayout nativeExpressAdContainer,
      @NonNull TextView okText, @NonNull LinearLayout okContainer,
      @NonNull RelativeLayout progressContainer, @NonNull TextView titleText,
      @NonNull ImageView image1, @NonNull RelativeLayout image1Container, @NonNull ImageView image2,
      @NonNull RelativeLayout image2Container, @NonNull Guideline image2Guideline,
      @NonNull ImageView image3, @NonNull RelativeLayout image3Container,
      @NonNull Guideline image3Guideline, @NonNull RelativeLayout imageContainer,
      @NonNull TextView imageLoadStatus, @NonNull TextView imageMoreText,
      @NonNull Guideline moreGuideline, @NonNull MediaView resultAdIcon,
      @NonNull AppCompatTextView resultAdTv, @NonNull AppCompatTextView resultAdAction,
      @NonNull NativeAdLayout resultAdContainer, @NonNull AppCompatTextView resultAdContent,
      @NonNull RelativeLayout resultAdOption, @NonNull AppCompatTextView resultAdSponsored,
      @NonNull AppCompatTextView resultAdTitle) {
    this.root = root;
    this.closeButton = closeButton;
    this.messageText = messageText;
    this.nativeExpressAdContainer = nativeExpressAdContainer;
    this.okText = okText;
    this.okContainer = okContainer;
    this.progressContainer = progressContainer;
    this.titleText = titleText;
    this.image1 = image1;
    this.image1Container = image1Container;
    this.image2 = image2;
    this.image2Container = image2Container;
    this.image2Guideline = image2Guideline;
    this.image3 = image3;
    this.image3Container = image3Container;
    this.image3Guideline = image3Guideline;
    this.imageContainer = imageContainer;
    this.imageLoadStatus = imageLoadStatus;
    this.imageMoreText = imageMoreText;
    this.moreGuideline = moreGuideline;
    this.resultAdIcon = resultAdIcon;
    this.resultAdTv = resultAdTv;
    this.resultAdAction = resultAdAction;
    this.resultAdContainer = resultAdContainer;
    this.resultAdContent = resultAdContent;
    this.resultAdOption = resultAdOption;
    this.resultAdSponsored = resultAdSponsored;
    this.resultAdTitle = resultAdTitle;
  }

  /**
   * Returns the root captured at bind time, the view a caller displays or attaches.
   */
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  /**
   * With a null parent, layout parameters declared on the root element have no parent to resolve
   * against and are not applied, and the result is attached nowhere.
   */
  @NonNull
  public static DownloadResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, supplies layout parameters for the root; if attachToParent is true,
   * parent must be non-null because addView is called on it.
   */
  @NonNull
  public static DownloadResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so the returned View is the layout's own root rather than parent;
    // bind depends on that to cast it and search beneath it.
    View root = inflater.inflate(R.layout.id_activity_download_result, parent, false);
    if (attachToParent) {
      // Adding after inflation gives the same attachment as inflating into the parent while the
      // code still holds the layout root.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already-inflated tree, not only one made by inflate; the first required child
   * that cannot be found aborts binding.
   */
  @NonNull
  public static DownloadResultBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // id is assigned before every lookup, so when a break jumps out it still holds the failed id.
    // For example, if the close button, message and ad container are found but the OK text is
    // missing, id equals R.id.id_download_result_ok at the break, and only that name is reported
    // even if later views are missing too.
    missingId: {
      id = R.id.id_download_result_close;
      ImageButton closeButton = ViewFinder.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.id_download_result_message;
      TextView messageText = ViewFinder.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.id_download_result_native_express_ad_container;
      RelativeLayout nativeExpressAdContainer = ViewFinder.findChildViewById(rootView, id);
      if (nativeExpressAdContainer == null) {
        break missingId;
      }

      id = R.id.id_download_result_ok;
      TextView okText = ViewFinder.findChildViewById(rootView, id);
      if (okText == null) {
        break missingId;
      }

      id = R.id.id_download_result_ok_container;
      LinearLayout okContainer = ViewFinder.findChildViewById(rootView, id);
      if (okContainer == null) {
        break missingId;
      }

      id = R.id.id_download_result_progress_container;
      RelativeLayout progressContainer = ViewFinder.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.id_download_result_title;
      TextView titleText = ViewFinder.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.id_result_image1;
      ImageView image1 = ViewFinder.findChildViewById(rootView, id);
      if (image1 == null) {
        break missingId;
      }

      id = R.id.id_result_image1_container;
      RelativeLayout image1Container = ViewFinder.findChildViewById(rootView, id);
      if (image1Container == null) {
        break missingId;
      }

      id = R.id.id_result_image2;
      ImageView image2 = ViewFinder.findChildViewById(rootView, id);
      if (image2 == null) {
        break missingId;
      }

      id = R.id.id_result_image2_container;
      RelativeLayout image2Container = ViewFinder.findChildViewById(rootView, id);
      if (image2Container == null) {
        break missingId;
      }

      id = R.id.id_result_image2_guideline;
      Guideline image2Guideline = ViewFinder.findChildViewById(rootView, id);
      if (image2Guideline == null) {
        break missingId;
      }

      id = R.id.id_result_image3;
      ImageView image3 = ViewFinder.findChildViewById(rootView, id);
      if (image3 == null) {
        break missingId;
      }

      id = R.id.id_result_image3_container;
      RelativeLayout image3Container = ViewFinder.findChildViewById(rootView, id);
      if (image3Container == null) {
        break missingId;
      }

      id = R.id.id_result_image3_guideline;
      Guideline image3Guideline = ViewFinder.findChildViewById(rootView, id);
      if (image3Guideline == null) {
        break missingId;
      }

      id = R.id.id_result_image_container;
      RelativeLayout imageContainer = ViewFinder.findChildViewById(rootView, id);
      if (imageContainer == null) {
        break missingId;
      }

      id = R.id.id_result_image_load_status;
      TextView imageLoadStatus = ViewFinder.findChildViewById(rootView, id);
      if (imageLoadStatus == null) {
        break missingId;
      }

      id = R.id.id_result_image_more_textview;
      TextView imageMoreText = ViewFinder.findChildViewById(rootView, id);
      if (imageMoreText == null) {
        break missingId;
      }

      id = R.id.id_result_more_guideline;
      Guideline moreGuideline = ViewFinder.findChildViewById(rootView, id);
      if (moreGuideline == null) {
        break missingId;
      }

      // From here the lookups target the native-ad views; they are as required as the content
      // views above, so a layout without the whole ad block cannot be bound.
      id = R.id.resultADIv;
      MediaView resultAdIcon = ViewFinder.findChildViewById(rootView, id);
      if (resultAdIcon == null) {
        break missingId;
      }

      id = R.id.resultADTv;
      AppCompatTextView resultAdTv = ViewFinder.findChildViewById(rootView, id);
      if (resultAdTv == null) {
        break missingId;
      }

      id = R.id.resultAdActionTv;
      AppCompatTextView resultAdAction = ViewFinder.findChildViewById(rootView, id);
      if (resultAdAction == null) {
        break missingId;
      }

      id = R.id.resultAdContainer;
      NativeAdLayout resultAdContainer = ViewFinder.findChildViewById(rootView, id);
      if (resultAdContainer == null) {
        break missingId;
      }

      id = R.id.resultAdContentTv;
      AppCompatTextView resultAdContent = ViewFinder.findChildViewById(rootView, id);
      if (resultAdContent == null) {
        break missingId;
      }

      id = R.id.resultAdOptionRl;
      RelativeLayout resultAdOption = ViewFinder.findChildViewById(rootView, id);
      if (resultAdOption == null) {
        break missingId;
      }

      id = R.id.resultAdSponsoredTv;
      AppCompatTextView resultAdSponsored = ViewFinder.findChildViewById(rootView, id);
      if (resultAdSponsored == null) {
        break missingId;
      }

      id = R.id.resultAdTitleTv;
      AppCompatTextView resultAdTitle = ViewFinder.findChildViewById(rootView, id);
      if (resultAdTitle == null) {
        break missingId;
      }

      // Reached only after all 27 lookups returned non-null; the cast throws ClassCastException if
      // rootView is not a RelativeLayout.
      return new DownloadResultBinding((RelativeLayout) rootView, closeButton, messageText,
          nativeExpressAdContainer, okText, okContainer, progressContainer, titleText, image1,
          image1Container, image2, image2Container, image2Guideline, image3, image3Container,
          image3Guideline, imageContainer, imageLoadStatus, imageMoreText, moreGuideline,
          resultAdIcon, resultAdTv, resultAdAction, resultAdContainer, resultAdContent,
          resultAdOption, resultAdSponsored, resultAdTitle);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message; it
    // throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning means callers of bind and inflate never receive a partly
    // filled holder.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
