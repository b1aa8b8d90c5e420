/* Stand-in for App Center (not available on this machine; see README): sends nothing; logs what
 * start and setUserId receive (tag "AppCenter") and keeps the application for Crashes. */
package com.microsoft.appcenter;

import android.app.Application;
import android.util.Log;

public class AppCenter {
    private static volatile Application sApplication;

    public static void start(Application application, String appSecret, Class<?>... services) {
        sApplication = application;
        StringBuilder names = new StringBuilder();
        for (Class<?> service : services) names.append(' ').append(service.getSimpleName());
        // Unlike App Center, this only logs; no service starts.
        Log.i("AppCenter", "start appSecret=" + appSecret + " services:" + names);
    }

    public static void setUserId(String userId) {
        Log.i("AppCenter", "setUserId " + userId);
    }

    public static Application getApplication() {
        return sApplication;
    }
}
