package app.crashlytics;

import java.io.File;

/** The files a native session wrote; null where there is none. */
public interface FilesProvider {
    File getAppFile();

    File getSessionFile();

    File getDeviceFile();

    File getMetadataFile();

    File getBinaryImagesFile();

    File getMinidumpFile();
}
