package jp.elbeza.mylittledoll;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/**
 * Crash-report helpers: the crash service's app id and the text attached to each report.
 */
public class NativeCrashManager {

    /**
     * Returns the appcenter_app_secret string resource.
     */
    public static String getHockeyAppId(Context context) {
        return context.getString(R.string.appcenter_app_secret);
    }

    /**
     * App and device details for a crash report.
     */
    public static String getLogString() {
        // The date is the time of this call, not of the crash, in Date.toString form with the
        // device's time zone.
        return "Package: " + Variables.PACKAGE_NAME + "\n"
                + "Version: " + Variables.VERSION_CODE + " (" + Variables.VERSION_NAME + ")\n"
                + "Android: " + Build.VERSION.RELEASE + "\n"
                + "Manufacturer: " + Build.MANUFACTURER + "\n"
                + "Model: " + Build.MODEL + "\n"
                + "Date: " + new Date() + "\n";
    }

    /**
     * The game's log file as text, or null when there is none.
     */
    public static String getLogFileString() {
        String path = NativeActivity.getLogfilePath();
        // A null, empty or missing path gives null here, without going through the exception path.
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            return null;
        }
        try {
            // Reads the whole file into memory. Bytes that are not valid UTF-8 become replacement
            // characters rather than failing.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any read error also gives null, so callers handle only one "no log" case.
            e.printStackTrace();
            return null;
        }
    }
}
