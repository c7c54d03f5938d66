/*
 * Concrete BaseDialogManager that passes both constructor forms to the base class and answers
 * every createDialogFragment call with null.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class DefaultDialogBuilder extends BaseDialogManager {

    public DefaultDialogBuilder(FragmentActivity activity) {
        super(activity);
    }

    public DefaultDialogBuilder(FragmentActivity activity, Context context) {
        super(activity, context);
    }

    @Override
    public AppDialogFragment createDialogFragment(Bundle args) {
        return null;
    }
}
