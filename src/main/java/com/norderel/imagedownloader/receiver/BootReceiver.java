/*
 * Receives broadcasts, returning at once on a null intent; for any other intent it compares the
 * action against the boot completed action.
 */
package com.norderel.imagedownloader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Receives the boot completed broadcast
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
    }
}
