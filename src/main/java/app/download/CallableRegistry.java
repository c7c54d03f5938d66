/*
 * Keeps one shared registry of pluggable providers for a cookie, a query hash and a PTT over-18
 * flag, and resolves the cookie and query hash by calling whichever provider is currently set.
 * Setters and resolvers touch the provider fields under the instance lock. The provider call
 * itself runs after the lock is released, so a slow provider doesn't hold up setters. A missing
 * provider, or one that throws, gives a null result; the exception is only printed.
 */
package app.download;

import java.util.concurrent.Callable;

/**
 * Process-wide holder for the callables that supply a cookie, a query hash and a PTT over-18 flag.
 * getInstance creates it lazily under the class lock.
 */
public class CallableRegistry {
    public static CallableRegistry instance;

    public Callable<String> cookieProvider = null;
    public Callable<String> queryHashProvider = null;
    public Callable<Boolean> ptt18AgreeProvider = null;

    /**
     * Lazy creation runs under the class lock, so concurrent first calls all get the same
     * instance.
     */
    public static synchronized CallableRegistry getInstance() {
        if (instance == null) {
            instance = new CallableRegistry();
        }
        return instance;
    }

    public String resolveCookie() {
        Callable<String> callable;
        synchronized (this) {
            // Copy the reference under the lock and call it outside, so the lock isn't held while
            // provider code runs.
            callable = this.cookieProvider;
        }
        String cookie = null;
        if (callable != null) {
            try {
                cookie = callable.call();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return cookie;
    }

    public String resolveQueryHash() {
        String queryHash = null;
        Callable<String> callable;
        synchronized (this) {
            callable = this.queryHashProvider;
        }
        if (callable != null) {
            try {
                queryHash = callable.call();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return queryHash;
    }

    public void setCookieProvider(Callable<String> cookieProvider) {
        synchronized (this) {
            this.cookieProvider = cookieProvider;
        }
    }

    public void setQueryHashProvider(Callable<String> queryHashProvider) {
        synchronized (this) {
            this.queryHashProvider = queryHashProvider;
        }
    }

    public void setPtt18AgreeProvider(Callable<Boolean> ptt18AgreeProvider) {
        synchronized (this) {
            this.ptt18AgreeProvider = ptt18AgreeProvider;
        }
    }
}
