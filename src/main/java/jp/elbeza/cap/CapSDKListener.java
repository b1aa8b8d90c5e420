/*
 * Receives one flag that tells whether initialization succeeded or not.
 */
package jp.elbeza.cap;

public interface CapSDKListener {
    void onInitialized(boolean isInitialized);
}
