// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which is not served here:
// only the members the app calls. No network; see AdSettings for the test-only no-fill answer.
package com.facebook.ads;

public interface Ad {
    void destroy();
}
