// Stand-in for Crashlytics' static session data (firebase is not served), under the name the code uses.
package e8;

/** The static facts about the app, the OS and the device that a crash session is opened with. */
public abstract class c0_2 {
}
