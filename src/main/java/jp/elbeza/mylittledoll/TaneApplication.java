/*
 * Sets up the process at launch: it starts the Firebase and Braze bridges, opens the shared
 * preference store, fills the Variables globals from resources and package metadata, and derives
 * an app UUID and a device identifier. onCreate runs in a fixed order, and any exception inside
 * its package block, including the version check, skips the rest of that block. In that case,
 * later globals such as WRITABLE_DIR, APPUUID and DEVICEID keep their defaults. getUdid chains its
 * fallbacks so that each step replaces the current id only when it is null or blank.
 */
package jp.elbeza.mylittledoll;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import jp.elbeza.mylittledoll.jni.JNIInterface;

public class TaneApplication extends Application {

    public static final String KEY_VERSION_CODE = "jp.co.elbeza.app.versionCode";
    public static final String KEY_RESOURCE_CODE = "jp.co.elbeza.app.resourceCode";
    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

    private SharedPreferences config = null;

    // Falls back through MAC address, device id, serial, Android ID and app UUID.
    private String getUdid() throws Exception {
        String mac_address = null;
        String deviceId = null;
        String udid = null;

        try {
            // The MAC address is read only below Android M. On newer releases this step leaves
            // mac_address null, and the device id lookup runs next.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) {
                    mac_address = info.getMacAddress();
                }
            }
            DebugManager.printLog("MLD", "STEP 1. MAC ADDRESS : " + mac_address);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mac_address != null) {
                mac_address = mac_address.trim();

                // A blank MAC address falls through to the telephony device id, and a non-blank
                // one becomes the id itself.
                if ("".equals(mac_address)) {
                    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = manager.getDeviceId();
                } else {
                    deviceId = mac_address;
                }
            } else {
                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = manager.getDeviceId();
            }
            DebugManager.printLog("MLD", "STEP 2. DEVICE ID : " + deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The build serial is tried only below Android O. Each step has its own try, so a
            // failure is logged and the next step continues with whatever deviceId holds.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (deviceId != null) {
                    deviceId = deviceId.trim();

                    if ("".equals(deviceId)) {
                        deviceId = Build.SERIAL;
                    }
                } else {
                    deviceId = Build.SERIAL;
                }
            }
            DebugManager.printLog("MLD", "STEP 3. SERIAL NUMBER : " + deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (deviceId != null) {
                deviceId = deviceId.trim();

                if ("".equals(deviceId)) {
                    deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            } else {
                deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            DebugManager.printLog("MLD", "STEP 4. ANDROID ID : " + deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (deviceId != null) {
                deviceId = deviceId.trim();

                if ("".equals(deviceId)) {
                    deviceId = getAppUUID();
                }
            } else {
                deviceId = getAppUUID();
            }
            DebugManager.printLog("MLD", "STEP 5. UUID : " + deviceId);

            // After the last fallback, a blank value turns into null, so the result is either a
            // non-blank trimmed string or null.
            if (deviceId != null) {
                deviceId = deviceId.trim();

                if ("".equals(deviceId)) {
                    udid = null;
                } else {
                    udid = deviceId;
                }
            } else {
                udid = deviceId;
            }
        } catch (Exception e) {
            // On an exception here, udid falls back to the value deviceId held at that moment.
            e.printStackTrace();
            udid = deviceId;
        }

        DebugManager.printLog("MLD", "udid : " + udid);
        return udid;
    }

    /**
     * Looks up apply by reflection and calls it when present, which writes asynchronously and
     * ignores any failure. When apply is absent, it falls back to the synchronous commit.
     */
    private void preferenceCommit(SharedPreferences.Editor editor) {
        Method applyMethod = null;
        if (editor != null) {
            try {
                applyMethod = editor.getClass().getMethod("apply");
            } catch (NoSuchMethodException unused) {
                applyMethod = null;
            }
        }

        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
            } catch (Exception ignored) {
            }
        } else {
            editor.commit();
        }
    }

    /**
     * Builds "<epoch millis>_<32 hex digits>": the current time, an underscore, then a random UUID
     * with its four hyphens removed.
     */
    private String makeAppUUID() throws Exception {
        return new StringBuilder(Long.toString(System.currentTimeMillis())).append("_")
                .append(UUID.randomUUID().toString().replaceAll("-", "")).toString();
    }

    /**
     * Creates the id once and stores it under "apuuid", so later calls and later launches return
     * the same value. Any exception is swallowed, and the result may then be null or a generated
     * value that was never stored.
     */
    private String getAppUUID() {
        String uuid = null;
        try {
            uuid = config.getString("apuuid", null);
            if (uuid == null) {
                uuid = makeAppUUID();
                setAppUUID(uuid);
            }

        } catch (Exception e) {
        }

        return uuid;
    }

    /**
     * Failures from putString and from the commit are both ignored, so a value that fails to save
     * is simply regenerated next time.
     */
    private void setAppUUID(String uuid) {
        SharedPreferences.Editor editor = config.edit();
        try {
            editor.putString("apuuid", uuid);
        } catch (Exception e) {
        } finally {
            try {
                preferenceCommit(editor);
            } catch (Exception ignored) {
            }
        }
    }

    public void onCreate() {
        super.onCreate();
        FirebaseBridge.onCreate(this);
        BrazeBridge.onApplicationCreated(this);
        
        Context context = getApplicationContext();

        // config must be assigned before getAppUUID and getUdid run below.
        Variables.SHARE_PREF = context.getSharedPreferences("TaneConfig", Context.MODE_PRIVATE);
        config = Variables.SHARE_PREF;

        // These parses sit outside the try block, so a non-numeric APPID or MARKETID resource
        // throws out of onCreate.
        Variables.APPID = Integer.parseInt(context.getResources().getString(R.string.APPID));
        Variables.PHASE = context.getResources().getString(R.string.PHASE);
        Variables.MARKETID = Integer.parseInt(context.getResources().getString(R.string.MARKETID));

        Variables.MARKET_APPID_1 = context.getResources().getString(R.string.MARKET_APPID_1);
        Variables.MARKET_PAID_APPID_1 = Variables.MARKET_APPID_1;

        Locale l = getResources().getConfiguration().locale;
        Variables.LANGAUGE_CODE = l.getLanguage();
        Variables.COUNTRY_CODE = l.getCountry();

        // VERSION_CODE stays -1 if the package lookups below fail before the metadata is read.
        Variables.VERSION_CODE = -1;
        try {
            String myPackage = context.getPackageName();
            if (myPackage == null || myPackage.isEmpty()) {
                myPackage = "jp.elbeza.mylittledoll";
            }
            if (myPackage == null || myPackage.isEmpty()) {
                Variables.VERSION_CODE = 0;
            }

            PackageInfo pkg = context.getPackageManager().getPackageInfo(myPackage, PackageManager.GET_META_DATA);
            PackageItemInfo pkgItemInfo = context.getPackageManager().getApplicationInfo(myPackage, PackageManager.GET_META_DATA);

            Variables.VERSION_NAME = pkg.versionName;
            // A missing metadata bundle throws a NullPointerException here, which the catch below
            // absorbs.
            Variables.VERSION_CODE = pkgItemInfo.metaData.getInt(KEY_VERSION_CODE);

            // The version name must have at least three dot-separated parts, and major, minor and
            // a two-digit patch are joined. For example, "2.3.5" gives "2"+"3"+"05" = 2305, which
            // must equal the manifest version code, or the rest of the block is skipped.
            String tagList[] = pkg.versionName.split("\\.");
            int dotMagicCode = Integer.parseInt(
                    String.format("%s%s%02d", tagList[0], tagList[1], Integer.parseInt(tagList[2]))
            );

            if (dotMagicCode != Variables.VERSION_CODE)
                throw new Exception("VersionName  VersionCode do not mismatch");

            Variables.RES_VERSION_CODE = pkgItemInfo.metaData.getInt(KEY_RESOURCE_CODE);

            Variables.PACKAGE_NAME = pkg.packageName;
            Variables.WRITABLE_DIR = context.getFilesDir().getAbsolutePath();
            Variables.WRITABLE_DIR += "/";

            File externalPath = context.getExternalCacheDir();
            DebugManager.printLog("TANE", "common externalPath : " + externalPath);

            if (externalPath != null) {
                String tmpExternalPath = externalPath.getAbsolutePath();
                // Keeps the parent of the external cache directory with a trailing slash; for
                // example, "/a/b/cache" becomes "/a/b/".
                Variables.EXTERNAL_DIR = tmpExternalPath.substring(0, tmpExternalPath.lastIndexOf(File.separator));
                Variables.EXTERNAL_DIR += "/";
            }

            // APPUUID is set before DEVICEID. If getUdid falls through to its last step, it reads
            // the same stored UUID instead of creating a new one.
            Variables.APPUUID = getAppUUID();
            Variables.DEVICEID = getUdid();

        } catch (Exception e) {
            e.printStackTrace();
        }

        DebugManager.printLog("TaneApplication::onCreate");
    }

    public void onLowMemory() {
        // Tells the native side to release memory before the framework's own handling runs.
        JNIInterface.nativeOnLowMemory();
        DebugManager.printWarning("Application::onLowMemory");
        super.onLowMemory();
    }

    public void onTerminate() {
        DebugManager.printLog("TaneApplication::onTerminate");
        super.onTerminate();
    }

}
