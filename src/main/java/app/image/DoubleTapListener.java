package app.image;

import android.view.View;

/**
 * Taps on a CustomImageView: a confirmed single tap, and the second tap of a double tap.
 */
public interface DoubleTapListener {
    void onClick(View view);

    void onDoubleClick(View view);
}
