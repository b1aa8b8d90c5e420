package jp.elbeza.mylittledoll;

/**
 * Device-level bridge: deep links, share results and notification taps go to native code
 * through the entry points below.
 */
public class DeviceService {
    public static DeviceService _instance = null;
    private static NativeActivity sActivity = null;

    /**
     * Written by AdIdTask off the main thread.
     */
    private static volatile String sAdvertisingId = "";

    // singleton
    public static DeviceService sharedInstance() {
        if (_instance == null) {
            _instance = new DeviceService();
        }
        return _instance;
    }

    /**
     * The activity is kept in a static field, so every instance shares whichever activity was set
     * last.
     */
    public void setAppActivity(NativeActivity activity) { sActivity = activity; }

    /**
     * The field is volatile, so a value written off the main thread is seen by readers on other
     * threads without further locking.
     */
    public static void setAdvertisingId(String advertisingId) { sAdvertisingId = advertisingId; }

    /**
     * Implemented in native code. JNI binds these by package, class and method name, so renaming
     * or moving any of them breaks the link at call time.
     */
    public static native void nativeOpenURL(String url);

    public static native void nativeCompletedShare(int result);

    public static native void pushedNotification(String userinfo, boolean fromLocal);
}
