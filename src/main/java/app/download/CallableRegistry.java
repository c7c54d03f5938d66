package app.download;

import java.util.concurrent.Callable;

/**
 * Process-wide holder for the callables that supply a title, a url and an enabled flag.
 * getInstance creates it lazily under the class lock.
 */
public class CallableRegistry {
    public static CallableRegistry instance;

    public Callable<String> titleCallable = null;
    public Callable<String> urlCallable = null;
    public Callable<Boolean> enabledCallable = null;

    public static synchronized CallableRegistry getInstance() {
        if (instance == null) {
            instance = new CallableRegistry();
        }
        return instance;
    }

    public String resolveTitle() {
        Callable<String> callable;
        synchronized (this) {
            // Reads the callable under the lock but calls it outside, so a slow callable never
            // holds the registry lock.
            callable = this.titleCallable;
        }
        String title = null;
        if (callable != null) {
            try {
                title = callable.call();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return title;
    }

    public String resolveUrl() {
        String url = null;
        Callable<String> callable;
        synchronized (this) {
            callable = this.urlCallable;
        }
        if (callable != null) {
            try {
                url = callable.call();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return url;
    }

    public void setCookieProvider(Callable<String> titleCallable) {
        synchronized (this) {
            this.titleCallable = titleCallable;
        }
    }

    public void setQueryHashProvider(Callable<String> urlCallable) {
        synchronized (this) {
            this.urlCallable = urlCallable;
        }
    }

    public void setPtt18AgreeProvider(Callable<Boolean> enabledCallable) {
        synchronized (this) {
            this.enabledCallable = enabledCallable;
        }
    }
}
