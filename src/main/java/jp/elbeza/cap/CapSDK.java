package jp.elbeza.cap;

import android.app.Activity;

import jp.elbeza.cap.internal.CapClient;

public class CapSDK {

    /**
     * Must run before either native method below is called, or that call throws
     * UnsatisfiedLinkError.
     */
    public static void loadSharedLibrary() {
        System.loadLibrary("mylittledoll");
    }

    /**
     * Hands the activity to the client; isCppModule marks the caller as the C++ game, which then
     * gets the native callbacks.
     */
    public static void setActivity(Activity activity, boolean isCppModule) {
        // Exceptions are printed and dropped; if setActivity throws, the C++ flag keeps its old
        // value.
        try {
            CapClient.getInstance().setActivity(activity);
            CapConfig.setCppModule(isCppModule);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onApplicationWillEnterForeground() {
        try {
            CapClient.getInstance().onApplicationWillEnterForeground();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented in the loaded library, so the name must match the native symbol exactly as
     * spelled.
     */
    public static native void nativeInitializeOnIntialized(boolean isInitialized);

    public static native void nativeContentViewOnContentDismissed(String contentId, int responseCode);
}
