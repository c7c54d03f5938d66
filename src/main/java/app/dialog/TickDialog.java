/*
 * A BaseDialog whose layout holds several state frames, and its type picks which to show: error,
 * success with a tick, warning, loading with a progress wheel, or a custom icon. The constructor
 * loads the animations and the wheel controller. onCreate finds the views and applies the stored
 * texts and type, and onStart plays the type's animation. setType only records the type until
 * onCreate has set rootView; after that it can switch the type of a live dialog.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norderel.wiselyui.dialog.SuccessTickView;

import app.res.Animations;
import app.res.Drawables;
import app.res.Ids;
import app.res.LayoutIds;

public class TickDialog extends BaseDialog {
    /**
     * Created in the constructor, so getController works before the views exist; it is attached to
     * the wheel in onCreate.
     */
    public ProgressWheelController progressController;
    public int type;
    public ImageView iconView;
    public FrameLayout successFrame;
    public FrameLayout tickFrame;
    public FrameLayout warningFrame;
    public FrameLayout infoFrame;
    public View tickRight;
    public View tickLeft;
    public ImageView errorIcon;
    public SuccessTickView tickView;
    public Drawable icon;
    public Animation exitAnimation;
    public AnimationSet enterAnimation;
    public AnimationSet tickAnimation;

    public TickDialog(Context context, int type) {
        super(context);
        progressController = new ProgressWheelController(context);
        this.type = type;
        // The casts require the enter and tick resources to be animation sets; TYPE_SUCCESS needs
        // at least two children in tick.
        enterAnimation = (AnimationSet)AnimationUtils.loadAnimation(getContext(), Animations.enter);
        exitAnimation = AnimationUtils.loadAnimation(getContext(), Animations.exit);
        tickAnimation = (AnimationSet)AnimationUtils.loadAnimation(getContext(), Animations.tick);
    }

    /**
     * View lookups must come before setType, which touches the frames and buttons. The text
     * setters are then run with the BaseDialog text fields so their values reach the new views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.tickDialog);
        if (getWindow() != null) {
            // Without a window rootView stays null, and setType then changes nothing on screen.
            rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        }
        titleView = findViewById(Ids.titleText);
        contentView = findViewById(Ids.contentText);
        successFrame = findViewById(Ids.successFrame);
        errorIcon = successFrame.findViewById(Ids.errorIcon);
        tickFrame = findViewById(Ids.tickFrame);
        infoFrame = findViewById(Ids.infoFrame);
        tickView = tickFrame.findViewById(Ids.tickView);
        tickLeft = tickFrame.findViewById(Ids.tickLeft);
        tickRight = tickFrame.findViewById(Ids.tickRight);
        iconView = findViewById(Ids.iconView);
        warningFrame = findViewById(Ids.warningFrame);
        positiveButton = findViewById(Ids.confirmButton);
        negativeButton = findViewById(Ids.cancelButton);

        progressController.attachWheel(findViewById(Ids.progressWheel));
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        setTitleText(titleText);
        setContentText(contentText);
        setCancelText(negativeText);
        setConfirmText(positiveText);

        // showNow is true, so nothing is reset or animated here; onStart plays the animation.
        setType(type, true);
    }

    /**
     * Replays the type animation each time onStart runs.
     */
    @Override
    public void onStart() {
        super.onStart();
        startTypeAnimation();
    }

    public ProgressWheelController getController() { return progressController; }

    public static final int TYPE_LOADING = 5;
    public static final int TYPE_CUSTOM_IMAGE = 4;
    public static final int TYPE_WARNING = 3;
    public static final int TYPE_SUCCESS = 2;
    public static final int TYPE_ERROR = 1;

    /**
     * With showNow false, the views are reset and the animation starts at once, which is how a
     * shown dialog changes type. For example, setType(TYPE_WARNING, false) hides every frame, then
     * shows warningFrame and gives the positive button the warning background.
     */
    public final void setType(int type, boolean showNow) {
        this.type = type;
        if (rootView != null) {
            if (!showNow) {
                resetViews();
            }

            switch (this.type) {
                case TYPE_LOADING:
                    infoFrame.setVisibility(View.VISIBLE);
                    positiveButton.setVisibility(View.GONE);
                    break;
                case TYPE_CUSTOM_IMAGE:
                    setIcon(icon);
                    break;
                case TYPE_WARNING:
                    positiveButton.setBackgroundResource(Drawables.buttonBackgroundWarning);
                    warningFrame.setVisibility(View.VISIBLE);
                    break;
                case TYPE_SUCCESS:
                    tickFrame.setVisibility(View.VISIBLE);
                    // Child 0 of the tick set animates the left stroke and child 1 the right.
                    tickLeft.startAnimation(tickAnimation.getAnimations().get(0));
                    tickRight.startAnimation(tickAnimation.getAnimations().get(1));
                    break;
                case TYPE_ERROR:
                    successFrame.setVisibility(View.VISIBLE);
                    break;
            }

            if (!showNow)
                startTypeAnimation();
        }
    }

    /**
     * Only the error and success types animate. Error runs the enter animation on its icon;
     * success draws the tick and runs the exit animation on the right stroke.
     */
    public final void startTypeAnimation() {
        if (type == TYPE_ERROR) {
            errorIcon.startAnimation(enterAnimation);
        } else if (type == TYPE_SUCCESS) {
            tickView.startTickAnimation();
            tickRight.startAnimation(exitAnimation);
        }
    }

    /**
     * Hides every state frame, restores the positive button and its default background, and clears
     * running animations so setType starts from a blank state.
     */
    public final void resetViews() {
        iconView.setVisibility(View.GONE);
        successFrame.setVisibility(View.GONE);
        tickFrame.setVisibility(View.GONE);
        warningFrame.setVisibility(View.GONE);
        infoFrame.setVisibility(View.GONE);

        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setBackgroundResource(Drawables.buttonBackground);

        successFrame.clearAnimation();
        errorIcon.clearAnimation();
        tickView.clearAnimation();
        tickLeft.clearAnimation();
        tickRight.clearAnimation();
    }

    /**
     * Stores the icon first and updates the view only when both exist, so TYPE_CUSTOM_IMAGE can
     * show an icon set before onCreate.
     */
    public TickDialog setIcon(Drawable icon) {
        this.icon = icon;
        if (iconView != null && icon != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(icon);
        }
        return this;
    }

    @Override
    public void onDismissDialog() {
        super.onDismissDialog();
    }
}
