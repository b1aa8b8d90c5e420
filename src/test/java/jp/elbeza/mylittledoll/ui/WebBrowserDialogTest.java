/*
 * Robolectric tests that drive WebBrowserDialog only through JNIInterface's static entry points
 * and the WebView callbacks, checking the results through ShadowWebView, started intents and
 * NativeLog entries that name JNIInterface native calls. setUp gives every test one dialog that is
 * already showing: it clears the static JNIInterface.webDialog, builds a NativeActivity, clears
 * NativeLog, then loads a URL together with a form string. The tests call WebViewClient and
 * WebChromeClient methods directly, as a real page load would, and assert on the logged status
 * codes, the last evaluated JavaScript and the activities that were started. tearDown clears
 * webDialog again so no dialog carries over into the next test.
 */
package jp.elbeza.mylittledoll.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import jp.elbeza.mylittledoll.NativeActivity;
import jp.elbeza.mylittledoll.NativeLog;
import jp.elbeza.mylittledoll.R;
import jp.elbeza.mylittledoll.jni.JNIInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserDialogTest {

    private NativeActivity activity;
    private WebView web;
    private ShadowWebView shadow;

    @Before
    public void setUp() {
        // webDialog is static, and loadHtml reuses an open dialog (see the assertSame check
        // below), so clearing it here makes loadUrl build a fresh dialog for this test's activity.
        JNIInterface.webDialog = null;
        activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        // Clearing after the activity is set up means later NativeLog.has checks can only match
        // entries written from loadUrl onward.
        NativeLog.clear();
        // The second argument is form data that the dialog injects after the page loads,
        // URL-encoded: "name=a b&x=1" becomes "name%3Da%20b%26x%3D1" (= to %3D, space to %20, & to
        // %26).
        JNIInterface.loadUrl("https://example.com/page", "name=a b&x=1");
        web = JNIInterface.webDialog.findViewById(R.id.i_webbrowser);
        shadow = shadowOf(web);
    }

    @After
    public void tearDown() {
        JNIInterface.webDialog = null;
    }

    /**
     * Builds the exact NativeLog entry for a status report; for example status(1) gives
     * "JNIInterface.nativeCallWebStatusHandler(1)".
     */
    private static String status(int n) {
        return "JNIInterface.nativeCallWebStatusHandler(" + n + ")";
    }

    @Test
    public void browserReportsStatusesToTheGame() {
        WebBrowserDialog dialog = JNIInterface.webDialog;
        assertTrue(dialog.isShowing());
        assertEquals("https://example.com/page", shadow.getLastLoadedUrl());
        // Finishing the page that loadUrl opened reports status 1, copies the WebView title into
        // txtTitle and evaluates setFormVal with the encoded form string.
        shadow.getWebViewClient().onPageFinished(web, "https://example.com/page");
        assertTrue(NativeLog.has(status(1)));
        assertEquals(web.getTitle(), dialog.txtTitle.getText().toString());
        assertEquals("javascript:setFormVal('name%3Da%20b%26x%3D1')", shadow.getLastEvaluatedJavascript());
        // A load error reports status 2. The negative code and the description do not affect the
        // status the test expects.
        shadow.getWebViewClient().onReceivedError(web, -2, "down", "https://example.com/page");
        assertTrue(NativeLog.has(status(2)));

        JNIInterface.callJS("f(1)");
        assertEquals("javascript:f(1)", shadow.getLastEvaluatedJavascript());
        // Finishing a different URL evaluates no new script, so the last JavaScript is still the
        // f(1) from callJS.
        shadow.getWebViewClient().onPageFinished(web, "https://other.example/linked");
        assertEquals("javascript:f(1)", shadow.getLastEvaluatedJavascript());
        // With a dialog already open, loadHtml loads the markup into the same dialog instead of
        // creating a new one.
        JNIInterface.loadHtml("<p>hi</p>", null);
        assertSame(dialog, JNIInterface.webDialog);
        assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);

        // The close button goes back while the WebView has history, reporting status 3 and keeping
        // the dialog open. Once there is no history, it reports 5, dismisses the dialog and clears
        // webDialog.
        shadow.setCanGoBack(true);
        dialog.findViewById(R.id.i_btn_close).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(NativeLog.has(status(3)));
        assertTrue(dialog.isShowing());
        shadow.setCanGoBack(false);
        dialog.findViewById(R.id.i_btn_close).performClick();
        assertTrue(NativeLog.has(status(5)));
        assertFalse(dialog.isShowing());
        assertNull(JNIInterface.webDialog);

        JNIInterface.loadUrl("https://example.com/again", null);
        assertNotSame(dialog, JNIInterface.webDialog);
        // Clearing here means the status(5) match below can only come from closeWebPop, not from
        // the close click before it.
        NativeLog.clear();
        JNIInterface.closeWebPop();
        assertTrue(NativeLog.has(status(5)));
        assertNull(JNIInterface.webDialog);
    }

    @Test
    public void urlRouting() {
        WebViewClient c = shadow.getWebViewClient();
        assertTrue(c.shouldOverrideUrlLoading(web, "mld://func/open?id=3"));
        assertTrue(NativeLog.has("JNIInterface.nativeProcessUrlScheme(/open?id=3)"));
        assertTrue(c.shouldOverrideUrlLoading(web, "mld://func/closeAll"));
        assertTrue(NativeLog.has("JNIInterface.nativeProcessUrlScheme(/closeAll)"));
        assertTrue(c.shouldOverrideUrlLoading(web, "mld://shop/item"));
        assertTrue(NativeLog.has("JNIInterface.nativeCallWithURLString(mld://shop/item)"));
        assertTrue(c.shouldOverrideUrlLoading(web, "mld://page/setFormVal"));
        assertEquals("javascript:setFormVal('name%3Da%20b%26x%3D1');", shadow.getLastEvaluatedJavascript());

        // installcheck answers through setAppInstalled(sequence,'Y'/'N'). The test's own package
        // counts as installed and gives 12,'Y'. An unknown package with a non-numeric callsequence
        // "x1" gives 0,'N'.
        assertTrue(c.shouldOverrideUrlLoading(web, "mldcb://func/installcheck?pkgname=jp.elbeza.mylittledoll&callsequence=12"));
        assertEquals("javascript:setAppInstalled(12,'Y')", shadow.getLastEvaluatedJavascript());
        assertTrue(c.shouldOverrideUrlLoading(web, "mldcb://func/installcheck?pkgname=no.such.app&callsequence=x1"));
        assertEquals("javascript:setAppInstalled(0,'N')", shadow.getLastEvaluatedJavascript());

        ShadowActivity sa = shadowOf(activity);
        // Play Store links and URLs carrying openInNewBrowser=true are handed to an external
        // ACTION_VIEW activity with the URL unchanged, not loaded in the dialog.
        for (String url : new String[] {"https://play.google.com/store/apps/details?id=x", "https://example.com/?openInNewBrowser=true"}) {
            assertTrue(c.shouldOverrideUrlLoading(web, url));
            Intent started = sa.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        assertTrue(c.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", sa.getNextStartedActivity().getDataString());
        assertTrue(c.shouldOverrideUrlLoading(web, "intent://home#Intent;scheme=line;end"));
        assertEquals("line://home", sa.getNextStartedActivity().getDataString());
    }

    @Test
    public void pageFileChooserGetsThePickedImages() {
        List<Uri[]> got = new ArrayList<>();
        // The callback records every delivery, null ones included, so got.size() counts how many
        // results reached the page.
        ValueCallback<Uri[]> callback = got::add;
        assertTrue(shadow.getWebChromeClient().onShowFileChooser(web, callback, null));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NativeActivity.IMAGE_SELECTOR_REQ, picker.requestCode);
        Intent content = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());

        Uri a = Uri.parse("content://media/1"), b = Uri.parse("content://media/2");
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent multi = new Intent();
        multi.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, multi);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(a));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        // After these three results the activity no longer holds a file-path callback.
        assertNull(activity.mFilePathCallback);
        shadow.getWebChromeClient().onShowFileChooser(web, callback, null);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);

        // The four deliveries arrive in order: ClipData with two items gives [a, b], a single data
        // Uri gives [a], an empty result intent gives null, and a cancelled pick gives null.
        assertEquals(4, got.size());
        assertArrayEquals(new Uri[] {a, b}, got.get(0));
        assertArrayEquals(new Uri[] {a}, got.get(1));
        assertNull(got.get(2));
        assertNull(got.get(3));
    }
}
