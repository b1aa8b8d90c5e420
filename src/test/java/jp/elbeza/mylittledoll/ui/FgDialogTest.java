/*
 * Checks two DialogFragments shown over NativeActivity. WebBrowserFgDialog reports navigation to
 * the game as nativeCallWebStatusHandler codes: 1 when a page finishes, 3 for back, 4 for forward,
 * 5 for close and 6 for refresh. LoadingFgDialog opens and closes through showDialog and
 * hideDialog. A host that does not implement the fragment's listener interface is refused.
 */
package jp.elbeza.mylittledoll.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import jp.elbeza.mylittledoll.NativeActivity;
import jp.elbeza.mylittledoll.NativeLog;
import jp.elbeza.mylittledoll.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FgDialogTest {

    private static void open(Activity host, android.app.DialogFragment f) {
        FragmentManager fm = host.getFragmentManager();
        f.show(fm, "dlg");
        // Running pending transactions makes the dialog exist as soon as show returns.
        fm.executePendingTransactions();
    }

    private static String status(int n) {
        // For example, status(3) gives "JNIInterface.nativeCallWebStatusHandler(3)".
        return "JNIInterface.nativeCallWebStatusHandler(" + n + ")";
    }

    @Test
    public void browserFragmentReportsNavigation() {
        NativeActivity host = Robolectric.buildActivity(NativeActivity.class).setup().get();
        WebBrowserFgDialog f = WebBrowserFgDialog.newInstance("id=1");
        open(host, f);
        assertTrue(f.getDialog().isShowing());
        WebView web = f.getDialog().findViewById(R.id.i_webbrowser);
        ShadowWebView shadow = shadowOf(web);
        NativeLog.clear();

        // With no history yet, back and forward report nothing.
        f.btnBack.performClick();
        f.btnForward.performClick();
        assertFalse(NativeLog.has(status(3)) || NativeLog.has(status(4)));

        f.loadUrl("https://example.com/b");
        // With a history of a then b and b current, back is enabled and forward is not.
        shadow.pushEntryToHistory("https://example.com/a");
        shadow.pushEntryToHistory("https://example.com/b");
        shadow.getWebViewClient().onPageFinished(web, "https://example.com/b");
        assertTrue(NativeLog.has(status(1)));
        assertTrue(f.btnBack.isEnabled() && f.btnRefresh.isEnabled() && !f.btnForward.isEnabled());
        // When the loaded page finishes, setFormVal is called with the URL-encoded start argument:
        // "id=1" becomes "id%3D1".
        assertEquals("javascript:setFormVal('id%3D1')", shadow.getLastEvaluatedJavascript());
        web.evaluateJavascript("mark()", null);
        // A finished page other than the loaded URL runs no script, so the last script evaluated
        // stays "mark()".
        shadow.getWebViewClient().onPageFinished(web, "https://other.example/linked");
        assertEquals("mark()", shadow.getLastEvaluatedJavascript());
        // Store links and mailto links are handled by the dialog. The mailto link opens an
        // activity with that URI.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=x"));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", shadowOf(host).getNextStartedActivity().getDataString());

        f.btnBack.performClick();
        assertTrue(NativeLog.has(status(3)));
        f.btnForward.performClick();
        assertTrue(NativeLog.has(status(4)));
        f.btnRefresh.performClick();
        assertTrue(NativeLog.has(status(6)));
        // Refresh reloads the page exactly once.
        assertEquals(1, shadow.getReloadInvocations());

        f.getDialog().findViewById(R.id.i_btn_close).performClick();
        // Idling lets the dismissal finish, after which the fragment has no dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeLog.has(status(5)));
        assertNull(f.getDialog());
    }

    @Test
    public void hostWithoutListenerIsRefused() {
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        // Attaching to a plain Activity throws, with a message naming the missing listener
        // interface.
        RuntimeException e = assertThrows(RuntimeException.class, () -> open(plain, WebBrowserFgDialog.newInstance(null)));
        assertTrue(e.getMessage().contains("must implement OnFragmentInteractionListener"));
    }

    @Test
    public void loadingFragmentHidesAndShows() {
        NativeActivity host = Robolectric.buildActivity(NativeActivity.class).setup().get();
        LoadingFgDialog f = LoadingFgDialog.newInstance();
        open(host, f);
        View anim = f.getDialog().findViewById(R.id.i_fg_ani_hukidashi);
        assertTrue(f.getDialog().isShowing());
        // Calling showDialog on an open dialog keeps the animation visible. hideDialog closes the
        // dialog, and showDialog opens it again.
        f.showDialog();
        assertEquals(View.VISIBLE, anim.getVisibility());
        f.hideDialog();
        assertFalse(f.getDialog().isShowing());
        f.showDialog();
        assertTrue(f.getDialog().isShowing());
        assertEquals(View.VISIBLE, anim.getVisibility());
    }
}
