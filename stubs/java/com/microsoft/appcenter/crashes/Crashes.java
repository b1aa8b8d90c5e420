/* Stand-in for App Center (not available on this machine; see README): the crash service: the
 * listener, and the minidump directory under the started app's files. */
package com.microsoft.appcenter.crashes;

import android.app.Application;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.utils.async.AppCenterFuture;

import java.io.File;

public class Crashes {
    private static volatile AbstractCrashesListener sListener;

    public static void setListener(AbstractCrashesListener listener) {
        // Only stored; unlike App Center, no crash report ever calls it.
        sListener = listener;
    }

    // Test hook: the listener a crash report would ask for attachments.
    public static AbstractCrashesListener getListener() {
        return sListener;
    }

    public static AppCenterFuture<String> getMinidumpDirectory() {
        Application app = AppCenter.getApplication();
        if (app == null) return new AppCenterFuture<>(null);
        File dir = new File(app.getFilesDir(), "error/minidump/new");
        dir.mkdirs();
        return new AppCenterFuture<>(dir.getAbsolutePath());
    }
}
