/*
 * ActivityResultContract that asks for several runtime permissions through the multiple-permission
 * request action and returns a map from each permission to whether it was granted.
 * getSynchronousResult answers without launching when the input is empty or every permission is
 * already granted; otherwise the intent runs and parseResult reads the returned arrays.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RequestPermissionsContract extends ActivityResultContract<String[], Map<String, Boolean>> {

    @Override
    public Intent createIntent(Context context, String[] input) {
        return buildPermissionIntent(input);
    }

    /**
     * Static, so the same request intent can be built without a contract instance.
     */
    public static Intent buildPermissionIntent(String[] input) {
        return new Intent(RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
                .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, input);
    }

    @Override
    public SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        // Null or empty input gives an empty map at once, with no request launched.
        if (input == null || input.length == 0) {
            return new SynchronousResult<>(Collections.emptyMap());
        }

        boolean allGranted = true;
        Map<String, Boolean> statusMap = new ArrayMap<>();
        for (String permission : input) {
            boolean granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            statusMap.put(permission, granted);
            if (!granted) {
                allGranted = false;
            }
        }

        if (allGranted)
            return new SynchronousResult<>(statusMap);

        // Null means no immediate result, so the launcher starts the intent because at least one
        // permission is missing.
        return null;
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // Any result code other than RESULT_OK gives an empty map.
        if (resultCode != Activity.RESULT_OK) {
            return Collections.emptyMap();
        }

        if (intent == null) {
            return Collections.emptyMap();
        }

        String[] permissions = intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS);
        int[] grantResults = intent.getIntArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS);

        // Either array missing gives an empty map rather than a partial one.
        if (grantResults == null || permissions == null) {
            return Collections.emptyMap();
        }

        Map<String, Boolean> result = new HashMap<>();
        // The loop length comes from permissions, and grantResults is read at the same index.
        for (int i = 0, size = permissions.length; i < size; i++) {
            result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        return result;
    }
}
