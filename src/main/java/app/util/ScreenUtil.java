/*
 * Reads the size of the whole display in pixels.
 */
package app.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtil {

    /**
     * The full display's width and height in pixels.
     */
    public static int[] getSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars, so the size can exceed the app's window.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
