// Stand-in for Crashlytics' static session data (firebase-crashlytics is not served).
package com.google.firebase.crashlytics.internal.model;

/** The static facts about the app, the OS and the device that a crash session is opened with. */
public abstract class StaticSessionData {
}
