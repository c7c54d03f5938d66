// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): settings. setNoFillForTest is
// the stand-in's own switch, called only by tests, that makes every load answer no-fill.
package com.facebook.ads;

public class AdSettings {
    public enum IntegrationErrorMode { INTEGRATION_ERROR_CRASH_DEBUG_MODE }

    static volatile boolean noFill = false;

    public static void setIntegrationErrorMode(IntegrationErrorMode mode) {
    }

    public static void clearTestDevices() {
    }

    public static void setNoFillForTest(boolean noFill) {
        AdSettings.noFill = noFill;
    }
}
