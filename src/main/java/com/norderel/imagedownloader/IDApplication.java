/*
 * Application class that, from its constructor, registers callbacks with the ad manager and the
 * download registry so they can later ask this instance for float bid settings, a cookie, a query
 * hash and an age-agreement flag. In onCreate it sets up the Google and Audience Network ad SDKs,
 * then reads the current process name to tell the ':ad' and ':video' processes from the main one
 * and initializes Firebase differently for each. The cookie, the query hash and the lazily loaded
 * float map share one lock on this instance, taken by their getters, setters and the float lookup.
 */
package com.norderel.imagedownloader;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import app.download.CallableRegistry;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.loader.AdManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import config.AppConfig;
import config.IdPref;

public class IDApplication extends MultiDexApplication {
    public final static String TAG = IDApplication.class.getSimpleName();

    /**
     * Set in the constructor, so it is already non-null before onCreate runs in the process.
     */
    public static IDApplication instance = null;
    /**
     * The three process flags are written only in onCreate and read false before it; mainProcess
     * becomes true only when the name contains neither ':ad' nor ':video'.
     */
    public static boolean mainProcess = false;
    public static boolean adProcess = false;
    public static boolean videoProcess = false;
    public static String processName = "";

    /**
     * Null until the first float lookup, then loaded once from AppConfig and kept for the life of
     * the process.
     */
    public Map<String, Float> floatConfigs = null;
    public String igCookie = "";
    public String igQueryHash = "";

    public IDApplication() {
        // initAds runs here, before onCreate, so the providers exist before other startup code;
        // the lambdas read this instance only when they are called.
        instance = this;
        initAds();
    }

    /**
     * Returns the name of the running process with this pid and skips null entries; when the
     * activity service or its list is unavailable it returns an empty string, and when no entry
     * matches it falls back to the application's default process name.
     */
    public static String getProcessNameByPid(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return "";
        }
        List<ActivityManager.RunningAppProcessInfo> runningAppList = manager.getRunningAppProcesses();
        if (runningAppList == null) {
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppList) {
            if (processInfo == null) {
                continue;
            }
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return context.getApplicationInfo().processName;
    }

    // Looks up the most specific key first: "section.subsection.name", then "section.subsection", then "section".
    private float getFloatConfig(String section, String subsection, String name) {
        // Uses the same lock as the cookie and hash accessors, so concurrent callers load the map
        // only once.
        synchronized (this) {
            if (floatConfigs == null) {
                floatConfigs = AppConfig.getInstance().getFloatConfigs();
            }
            Float value = null;
            // The do/while(false) lets each break skip the broader keys once a narrower key has
            // matched.
            do {
                if (floatConfigs.containsKey(section + "." + subsection + "." + name)) {
                    value = floatConfigs.get(section + "." + subsection + "." + name);
                    break;
                }
                if (floatConfigs.containsKey(section + "." + subsection)) {
                    value = floatConfigs.get(section + "." + subsection);
                    break;
                }
                if (floatConfigs.containsKey(section)) {
                    value = floatConfigs.get(section);
                    break;
                }
            } while (false);
            // With section "a", subsection "b" and name "c", where only "a" is present, the value
            // stored under "a" is returned; if none of the three keys exists, or the stored value
            // is null, the result is 0.
            return value == null ? 0 : value;
        }
    }

    /**
     * Checks the in-memory cookie first, then the value saved in preferences, and otherwise
     * returns an empty string; the download registry reaches it through the cookie provider.
     */
    private String loadIgCookie() {
        String cookie = this.getIgCookie();
        if (!TextUtils.isEmpty(cookie)) {
            return cookie;
        }
        cookie = IdPref.getInstance().getString(IdPref.KEY_IG_COOKIE, "");
        if (!TextUtils.isEmpty(cookie)) {
            return cookie;
        }
        return "";
    }

    /**
     * Uses the same order as the cookie lookup, but the last fallback is AppConfig's default hash
     * instead of an empty string.
     */
    private String loadIgQueryHash() {
        String hash = this.getIgQueryHash();
        if (!TextUtils.isEmpty(hash)) {
            return hash;
        }
        hash = IdPref.getInstance().getString("key_ig_query_hash", "");
        if (!TextUtils.isEmpty(hash)) {
            return hash;
        }
        return AppConfig.getInstance().getDefaultQueryHash();
    }

    public String getIgCookie() {
        synchronized (this) {
            return igCookie;
        }
    }

    public String getIgQueryHash() {
        synchronized (this) {
            return igQueryHash;
        }
    }

    public final void initAds() {
        AdManager.getInstance().init(this);
        // Each bid request is resolved through getFloatConfig's most-specific-key lookup.
        AdManager.getInstance().setBidProvider((section, subsection, name) -> this.getFloatConfig(section, subsection, name));

        CallableRegistry.getInstance().setCookieProvider(() -> this.loadIgCookie());
        CallableRegistry.getInstance().setQueryHashProvider(() -> this.loadIgQueryHash());
        CallableRegistry.getInstance().setPtt18AgreeProvider(() -> this.isPtt18Agreed());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Ads are muted and given an empty test device list before Audience Network is
        // initialized.
        MobileAds.initialize(this);

        MobileAds.setAppMuted(true);
        MobileAds.setAppVolume(0.0F);
        List<String> devices = Collections.<String>emptyList();
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(devices).build());

        AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CRASH_DEBUG_MODE);
        AudienceNetworkAds.initialize(this);

        // A name containing ':ad' sets only adProcess, one containing ':video' sets only
        // videoProcess, and any other name marks the main process.
        processName = getProcessNameByPid(this, android.os.Process.myPid());
        if (processName.contains(":ad") || processName.contains(":video")) {
            adProcess = processName.contains(":ad");
            videoProcess = processName.contains(":video");
            try {
                // Secondary processes build Firebase options explicitly from resources; if that
                // fails, the error is logged and startup continues without Firebase.
                FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this));
            } catch (Exception e) {
                Log.e(TAG, "init firebase failed");
            }
        } else {
            try {
                FirebaseApp.initializeApp(this);
            } catch (Exception e) {
                Log.e(TAG, "init firebase failed");
            }
            mainProcess = true;
        }
        initRemoteConfig();
    }

    public final void initRemoteConfig() {
        // The result is unused; calling getInstance here makes any first-access work in AppConfig
        // happen during onCreate.
        AppConfig.getInstance();
    }

    public void setIgCookie(String cookie) {
        synchronized (this) {
            this.igCookie = cookie;
        }
    }

    public void setIgQueryHash(String hash) {
        synchronized (this) {
            this.igQueryHash = hash;
        }
    }

    public static String getProcessName() {
        return processName;
    }

    public static IDApplication getInstance() {
        return instance;
    }

    public static int getBuildId() {
        return 1723520124;
    }

    public static boolean isDebug() {
        return false;
    }

    public static boolean isMainProcess() {
        return mainProcess;
    }

    /**
     * Reads the stored agreement flag, which is false when it was never saved; the download
     * registry also reaches it through its age-agreement provider.
     */
    public static Boolean isPtt18Agreed() {
        return IdPref.getInstance().getBoolean("key_ptt_18_agree", false);
    }
}
