/*
 * Starts activities from contexts, activities and fragments, and returns false when
 * ActivityNotFoundException is thrown. The start, launch and ForResult overloads end in one of
 * four try/catch bodies: startActivity, startActivityForResult and the two fragment versions.
 * openUrl and openMarket build view intents and pass them to startActivity.
 */
package launch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Starts activities for the app's screens. Each call returns false, and starts nothing, when no
 * activity handles the intent.
 */
public class ActivityLauncher {

    public static boolean startActivity(Context context, Intent intent) {
        // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an activity. The
        // flag is added to the caller's own intent object.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean start(Context context, Intent intent) {
        return startActivity(context, intent);
    }

    public static boolean launch(Activity activity, Intent intent) {
        return startActivity(activity, intent);
    }

    public static boolean launch(Fragment fragment, Intent intent) {
        // Fragment starts do not go through startActivity, so they have their own catch.
        // Exceptions other than ActivityNotFoundException still propagate.
        try {
            fragment.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean startActivityForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean startForResult(Activity activity, Intent intent, int requestCode) {
        return startActivityForResult(activity, intent, requestCode);
    }

    public static boolean startForResult(Fragment fragment, Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean launchForResult(Activity activity, Intent intent, int requestCode) {
        return startActivityForResult(activity, intent, requestCode);
    }

    public static boolean launchForResult(Fragment fragment, Intent intent, int requestCode) {
        // Goes to the Fragment overload of startForResult, so the result reaches that fragment's
        // onActivityResult.
        return startForResult(fragment, intent, requestCode);
    }

    public static boolean openUrl(Activity activity, String url) {
        return startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the app store's page of packageName, or its web page where no store app is there.
     */
    public static boolean openMarket(Activity activity, String packageName) {
        // With the short-circuit OR, the web page is tried only when no app handles the store
        // link, and false means neither opened.
        return openUrl(activity, "market://details?id=" + packageName)
                || openUrl(activity, "https://play.google.com/store/apps/details?id=" + packageName);
    }
}
