package app.crashlytics;

import e8.c0_2;

/** The native crash reporting component: its sessions and the files each one writes. */
public interface NativeComponent {
    FilesProvider getFilesProvider(String sessionId);

    boolean isAvailable();

    void openSession(String sessionId, String generator, long startedAtSeconds, c0_2 staticInfo);

    boolean hasSession(String sessionId);
}
