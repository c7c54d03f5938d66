// Stand-in for the Firebase SDK (com.google.firebase): the app's identity, here its package name.
package com.google.firebase;

import android.content.Context;

public class FirebaseOptions {
    private final String applicationId;

    private FirebaseOptions(String applicationId) {
        this.applicationId = applicationId;
    }

    public static FirebaseOptions fromResource(Context context) {
        return new FirebaseOptions(context.getPackageName());
    }
}
