/*
 * Base FragmentActivity that removes the "android:fragments" entry after the superclass saves
 * state, so fragments aren't restored when the activity is recreated.
 */
package com.norderel.imagedownloader;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Parcelable p = outState.getParcelable("android:fragments");

        if (p != null) {
            outState.remove("android:fragments");
        }
    }
}//End of BaseFragmentActivity
