/*
 * Holds process-wide static settings and device facts. The non-final fields carry defaults that
 * TaneApplication.onCreate overwrites at startup, and the final ones are read from the platform
 * once, when the class initializes.
 */
package jp.elbeza.mylittledoll;

import android.content.SharedPreferences;
import android.os.Build;

public class Variables {

    public static final int MARKETID_ANDROID = 1;

    public static String ADVERTISINGID = "";

    public static String PHASE = "R";

    public static int APPID = 40005;
    public static int MARKETID = MARKETID_ANDROID;
    public static String MARKET_APPID_1 = "jp.elbeza.mylittledoll";
    public static String MARKET_PAID_APPID_1 = "jp.elbeza.mylittledoll";
    public static String PACKAGE_NAME = "project-d";
    public static int RES_VERSION_CODE = 1000;
    public static String APP_NAME = "APP_NAME";

    public static int VERSION_CODE = 1;
    public static String VERSION_NAME = "1.0.0";
    public static String COUNTRY_CODE = "JP";
    public static String LANGAUGE_CODE = "ja";

    public static String WRITABLE_DIR = "";
    public static String EXTERNAL_DIR = "";

    /**
     * System.getProperty returns null if the property is absent.
     */
    public static final String KERNAL_VERSION = System.getProperty("os.version"); // kernel version
    public static final String ANDROID_SDK_VERSION = Build.VERSION.RELEASE; // release name
    public static final int ADNROID_SDK_API_CODE = Build.VERSION.SDK_INT; // API Level
    public static final String DEVICE_MODEL = Build.MODEL; // model
    public static final String DEVICE_PRODUCT = Build.PRODUCT; // product
    public static final String BUILD_NO = Build.ID; // build no

    public static String APPUUID = "";
    public static String DEVICEID = "";

    /**
     * Null until TaneApplication.onCreate assigns it. NotificationService reads it when its
     * instance is created, so that must happen afterwards.
     */
    public static SharedPreferences SHARE_PREF = null;

    public static boolean APPFREE = true;
}
