/*
 * Holds settings for a WiselyProgressWheel and pushes them onto it. Each setter updates a field
 * and calls applyToWheel, which does nothing until attachWheel supplies a wheel. After that it
 * copies only the values that differ from the wheel's own, so settings made before attaching are
 * applied in one pass on attach.
 */
package app.dialog;

import android.content.Context;

import com.norderel.wiselyui.WiselyProgressWheel;

import app.res.Colors;
import app.res.Dimens;

public class ProgressWheelController {
    public WiselyProgressWheel wheel;

    public boolean spinning = true;
    public float spinSpeed = 0.75f;
    public int barWidth;
    public int barColor;
    public int rimWidth;
    public int rimColor;
    public float progress;
    public int circleRadius;
    /**
     * Once setProgress has run this stays true, so every later progress change uses
     * setInstantProgress rather than the animated setProgress.
     */
    public boolean instantProgressFlag;

    public ProgressWheelController(Context context) {
        // Read once from resources; the bar is one pixel wider than the dimension, and progress
        // starts at -1.
        barWidth = context.getResources().getDimensionPixelSize(Dimens.progressBarWidth) + 1;
        barColor = context.getResources().getColor(Colors.defaultProgressBar);
        rimWidth = 0;
        rimColor = 0;
        instantProgressFlag = false;
        progress = -1.0f;
        circleRadius = context.getResources().getDimensionPixelOffset(Dimens.progressCircleRadius);
    }

    public void setBarColor(int color) {
        barColor = color;
        applyToWheel();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        instantProgressFlag = true;
        applyToWheel();
    }

    public void attachWheel(WiselyProgressWheel wheel) {
        this.wheel = wheel;
        applyToWheel();
    }

    /**
     * Compares each field before setting it, so the wheel is never given a value it already has.
     * Spinning is toggled only when the wheel's state disagrees with the spinning field.
     */
    public final void applyToWheel() {
        if (wheel != null) {
            if (!spinning && wheel.isSpinning()) {
                wheel.stopSpinning();
            } else if (spinning && !wheel.isSpinning()) {
                wheel.spin();
            }
            if (spinSpeed != wheel.getSpinSpeed())
                wheel.setSpinSpeed(spinSpeed);
            if (barWidth != wheel.getBarWidth())
                wheel.setBarWidth(barWidth);
            if (barColor != wheel.getBarColor())
                wheel.setBarColor(barColor);
            if (rimWidth != wheel.getRimWidth())
                wheel.setRimWidth(rimWidth);
            if (rimColor != wheel.getRimColor())
                wheel.setRimColor(rimColor);
            if (progress != wheel.getProgress()) {
                if (instantProgressFlag)
                    wheel.setInstantProgress(progress);
                else
                    wheel.setProgress(progress);
            }
            if (circleRadius != wheel.getCircleRadius())
                wheel.setCircleRadius(circleRadius);
        }
    }

}
