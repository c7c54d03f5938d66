package launch;

import android.app.Activity;
import android.content.Intent;

/**
 * Asks the system's document picker for a file to write or read; the result comes back to the
 * activity's onActivityResult with requestCode.
 */
public class StorageHelper {

    public static boolean requestCreateDocument(Activity activity, int requestCode, String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        return ActivityLauncher.startActivityForResult(activity, intent, requestCode);
    }

    public static boolean requestOpenDocument(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return ActivityLauncher.startActivityForResult(activity, intent, requestCode);
    }
}
