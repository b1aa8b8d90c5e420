/*
 * Receives the id of a dismissed content view and its response code.
 */
package jp.elbeza.cap;

public interface CapSDKContentViewListener {
    void onContentViewDismissed(String contentId, int responseCode);
}
