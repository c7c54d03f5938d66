/*
 * Contract for a cancellable download job with an id, source url, target directory and parse type.
 * It also offers typed key-value setters and a boolean getter that takes a default.
 */
package app.download;

public interface Download {
    void cancel();

    String getDirectory();

    String getParseType();

    long getId();

    String getUrl();

    boolean getBoolean(String key, boolean defaultValue);

    boolean isFinished();

    boolean isSortable();

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putString(String key, String value);

    void start();
}
