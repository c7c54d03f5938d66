package app.crashlytics;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;

/** The native crash reporting component: its sessions and the files each one writes. */
public interface NativeComponent {
    FilesProvider getFilesProvider(String sessionId);

    boolean isAvailable();

    void openSession(String sessionId, String generator, long startedAtSeconds, StaticSessionData staticInfo);

    boolean hasSession(String sessionId);
}
