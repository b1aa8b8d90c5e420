/*
 * Shows a web page in a fullscreen dialog and reports its closing to CapClient. Through the
 * JavaScript bridge the page can read initial values, send a fingerprint id, or close itself with
 * a response code. The two bridge calls that act hop to the UI thread and end in dismiss. dismiss
 * routes the fingerprint content to onFingerPrintViewDismissed and any other content to
 * onContentViewDismissed with the last response code.
 */
package jp.elbeza.cap.internal.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Map;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapDevice;
import jp.elbeza.cap.internal.misc.CapJsonUtil;

/**
 * Full-screen web view for a content (the app wall) or, never shown, for the fingerprint page.
 * The page reaches the client through the "CapSDK" JavaScript object.
 */
public class CapWebViewDialog extends Dialog {
    public static final String FINGERPRINT_CONTENT_ID = "CAP_FINGERPRINT";

    private final Activity mActivity;
    private final String mContentId;
    private final Map<String, Object> mWebInitValue;
    private final WebView mWebView;
    /**
     * Stays 0 unless the page calls close, so the close button and back report 0.
     */
    private int mResponseCode = 0;
    /**
     * Set on the first dismiss, so the client hears of each dialog only once.
     */
    private boolean mDismissed = false;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public CapWebViewDialog(Activity activity, String contentId, Map<String, Object> webInitValue) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mActivity = activity;
        mContentId = contentId;
        mWebInitValue = webInitValue;

        mWebView = new WebView(activity);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of opening an
        // external browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.addJavascriptInterface(new PageInterface(), "CapSDK");

        FrameLayout layout = new FrameLayout(activity);
        layout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The fingerprint page closes itself through setFingerprintId, so only other contents get
        // a close button, pinned to the top end corner.
        if (!FINGERPRINT_CONTENT_ID.equals(contentId)) {
            Button closeButton = new Button(activity);
            closeButton.setText("Close");
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            layout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        setContentView(layout);
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void loadHtml(String html) {
        mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Reports the dismissal to the client once. Back and the close button end here too; the
     * fingerprint dialog is never shown, so a dismiss listener would not hear of it.
     */
    @Override
    public void dismiss() {
        // super.dismiss runs on every call; only the report below is guarded.
        super.dismiss();
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        try {
            if (FINGERPRINT_CONTENT_ID.equals(mContentId)) {
                CapClient.getInstance().onFingerPrintViewDismissed(mContentId);
            } else {
                CapClient.getInstance().onContentViewDismissed(mContentId, mResponseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the page, off the main thread.
     */
    private class PageInterface {
        @JavascriptInterface
        public String getInitValue() {
            try {
                // Serializes the map given at construction on each call; a failure yields an empty
                // JSON object.
                return CapJsonUtil.stringify(mWebInitValue);
            } catch (Exception e) {
                return "{}";
            }
        }

        @JavascriptInterface
        public void setFingerprintId(final String fingerprintId) {
            // Posted to the UI thread because dismiss acts on the dialog; the id is stored before
            // the dismissal is reported.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failing store is only logged, and the dialog still closes.
                        CapDevice.getInstance().setFingerprintId(fingerprintId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dismiss();
                }
            });
        }

        @JavascriptInterface
        public void close(final int responseCode) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Set before dismiss so the report carries the page's code; close(2), for
                    // example, reports 2.
                    mResponseCode = responseCode;
                    dismiss();
                }
            });
        }
    }
}
