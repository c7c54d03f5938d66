/*
 * Filters messages by priority before passing them to Android's Log under a fixed tag, with one
 * shared instance. Each level has a message-only overload that delegates with a null throwable.
 */
package app.crashlytics;

import android.util.Log;

/**
 * A wrapper around Android's {@link Log} logging methods.
 */
public class Logger {

    public static final Logger instance = new Logger("FirebaseCrashlytics");

    public final String tag;

    /**
     * Minimum priority that is always printed; at the default INFO, debug and verbose messages are
     * dropped unless the platform enables the tag.
     */
    public int level = Log.INFO;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        debug(message, null);
    }

    public void debug(String message, Throwable t) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, message, t);
        }
    }

    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Throwable tr) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, message, tr);
        }
    }

    public void info(String message) {
        info(message, null);
    }

    public void info(String message, Throwable tr) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, message, tr);
        }
    }

    public void verbose(String message) {
        verbose(message, null);
    }

    public void verbose(String message, Throwable tr) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, message, tr);
        }
    }

    public void warn(String message) {
        warn(message, null);
    }

    public void warn(String message, Throwable tr) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, message, tr);
        }
    }

    public static Logger getInstance() {
        return instance;
    }

    public final boolean isLoggable(int priority) {
        // A message passes if it meets the configured level or if Android's per-tag setting allows
        // it; for example debug (3) against level INFO (4) prints only when Log.isLoggable returns
        // true.
        return level <= priority || Log.isLoggable(tag, priority);
    }
}
