/* Stand-in for Braze (not available on this machine; see README): the in-app message manager
 * (shows nothing; logs the registered activity). */
package com.braze.ui.inappmessage;

import android.app.Activity;
import android.util.Log;

public class BrazeInAppMessageManager {
    private static final BrazeInAppMessageManager sInstance = new BrazeInAppMessageManager();

    public static BrazeInAppMessageManager getInstance() {
        return sInstance;
    }

    public void registerInAppMessageManager(Activity activity) {
        Log.i("Braze", "registerInAppMessageManager " + activity.getClass().getSimpleName());
    }
}
