/*
 * Helpers for the content pages. They build the values and URL query a page gets about the app and
 * device, an inline page that builds a fingerprint id, and calls into optional page functions.
 */
package jp.elbeza.cap.internal.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapDefineKeys;
import jp.elbeza.cap.internal.CapDevice;

public class CapWebViewHelper {

    /**
     * Values the content page reads through CapSDK.getInitValue().
     */
    public static Map<String, Object> generateWebInitValue(Context context) {
        Map<String, Object> value = new HashMap<String, Object>();
        // If any getter throws, the map holds only the keys put before it; a failing fingerprint
        // lookup, for example, leaves only appid and uuid.
        try {
            value.put(CapDefineKeys.ProtocolKey.APPID, CapClient.getInstance().getConfig().getAppid());
            value.put(CapDefineKeys.ProtocolKey.UUID, CapDevice.getInstance().getDeviceUniqueId());
            value.put(CapDefineKeys.ProtocolKey.FPID, CapDevice.getInstance().getFingerprintId());
            value.put(CapDefineKeys.ProtocolKey.USER, CapClient.getInstance().getUserId());
            value.put(CapDefineKeys.ProtocolKey.LANG, CapDevice.getInstance().getLanguage());
            value.put("package", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String getDefaultUrlSuffix(Activity activity, int appId, String url) {
        String uuid = "";
        String lang = "en";
        // The defaults stand when the device lookups throw; if only the language lookup fails, the
        // uuid is kept and lang stays en.
        try {
            uuid = CapDevice.getInstance().getDeviceUniqueId();
            lang = CapDevice.getInstance().getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts with & when the URL already has a query. For example, appid 5 on a URL without ?
        // gives ?appid=5&uuid=..., with each value URL-encoded.
        return (url.contains("?") ? "&" : "?") + "appid=" + appId + "&uuid=" + Uri.encode(uuid)
                + "&lang=" + Uri.encode(lang) + "&package=" + Uri.encode(activity.getPackageName()) + "&os=android";
    }

    /**
     * A page that hashes what the browser tells of the device and hands the id to
     * CapSDK.setFingerprintId.
     */
    public static String getFingerPrintGetterHtml() {
        // Joins six browser values with |, folds their character codes into two 32-bit hashes kept
        // unsigned by >>> 0, and pads each to 8 hex digits, so the id is always 16 characters; an
        // h1 of 0xab becomes 000000ab.
        return "<html><body><script>\n"
                + "var s = [navigator.userAgent, navigator.language, navigator.platform, screen.width + 'x' + screen.height,\n"
                + "  screen.colorDepth, new Date().getTimezoneOffset()].join('|');\n"
                + "var h1 = 0x811c9dc5, h2 = 0;\n"
                + "for (var i = 0; i < s.length; i++) {\n"
                + "  h1 = Math.imul(h1 ^ s.charCodeAt(i), 16777619) >>> 0;\n"
                + "  h2 = (Math.imul(h2, 31) + s.charCodeAt(i)) >>> 0;\n"
                + "}\n"
                + "CapSDK.setFingerprintId(('0000000' + h1.toString(16)).slice(-8) + ('0000000' + h2.toString(16)).slice(-8));\n"
                + "</script></body></html>";
    }

    public static void callOnApplicationWillEnterForeground(WebView webView) {
        callPageFunction(webView, "onApplicationWillEnterForeground");
    }

    public static void callOnApplicationDidEnterBackground(WebView webView) {
        callPageFunction(webView, "onApplicationDidEnterBackground");
    }

    private static void callPageFunction(WebView webView, String function) {
        // The window check lets pages without that function ignore the call; the result is
        // discarded.
        webView.evaluateJavascript("if (window." + function + ") { " + function + "(); }", null);
    }
}
