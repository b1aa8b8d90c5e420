/*
 * Checks the static JNIInterface calls the game makes against a NativeActivity built in setUp.
 * These cover the reference-counted loading dialog and its block mode, the blank side panels,
 * network status codes, and memory figures.
 */
package jp.elbeza.mylittledoll.jni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;

import jp.elbeza.mylittledoll.NativeActivity;
import jp.elbeza.mylittledoll.R;
import jp.elbeza.mylittledoll.util.CrashDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class JNIBridgeTest {

    private NativeActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
    }

    @Test
    public void loadingViewIsReferenceCounted() throws Exception {
        // loadingDlg is a private static field, so it is read by reflection.
        Field f = NativeActivity.class.getDeclaredField("loadingDlg");
        f.setAccessible(true);
        Dialog dlg = (Dialog) f.get(null);
        JNIInterface.showLoadingView();
        JNIInterface.showLoadingView();
        // Two shows and one hide leave a count of one, so the dialog is still showing. The second
        // hide brings the count to zero and closes it.
        JNIInterface.hideLoadingView();
        assertTrue(dlg.isShowing());
        JNIInterface.hideLoadingView();
        assertFalse(dlg.isShowing());

        JNIInterface.showLoadingView();
        JNIInterface.showLoadingView();
        // A forced hide closes the dialog whatever the count, and leaves the window's
        // FLAG_NOT_TOUCHABLE cleared.
        JNIInterface.forceHideLoadingView();
        assertFalse(dlg.isShowing());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Block mode uses the same dialog with the i_ani_miki animation hidden. A single hide
        // closes it, so the forced hide left no count behind.
        JNIInterface.showBlockView();
        assertTrue(dlg.isShowing());
        assertEquals(View.INVISIBLE, dlg.findViewById(R.id.i_ani_miki).getVisibility());
        JNIInterface.hideLoadingView();
        assertFalse(dlg.isShowing());
    }

    @Test
    public void blankPanelsKeepTheFirstWidth() {
        JNIInterface.showBlankImage(40);
        // The second call, with 80, does not change the widths set by the first.
        JNIInterface.showBlankImage(80);
        View left = activity.findViewById(R.id.i_blank_left);
        assertEquals(40, left.getLayoutParams().width);
        assertEquals(40, activity.findViewById(R.id.i_blank_right).getLayoutParams().width);
        View panel = (View) left.getParent();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Hiding sets the parent panel to INVISIBLE, not GONE.
        activity.hideBlankImage();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void networkStatus() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The codes are 0 for no network, 1 for connected Wi-Fi and 2 for connected mobile. Wi-Fi
        // that is not connected also gives 0.
        cm.setActiveNetworkInfo(null);
        assertEquals(0, JNIInterface.getNetworkStatus());
        cm.setActiveNetworkInfo(net(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        assertEquals(1, JNIInterface.getNetworkStatus());
        cm.setActiveNetworkInfo(net(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        assertEquals(2, JNIInterface.getNetworkStatus());
        cm.setActiveNetworkInfo(net(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, JNIInterface.getNetworkStatus());
    }

    private static NetworkInfo net(int type, NetworkInfo.State state) {
        boolean up = state == NetworkInfo.State.CONNECTED;
        // The detailed state follows the given state. The subtype is 0 and the network is marked
        // available.
        return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state);
    }

    @Test
    public void memoryFigures() {
        int total = JNIInterface.getRamTotal();
        int current = JNIInterface.getRamCurrent();
        // The total must match CrashDetail's figure, and the current value must lie between 1 and
        // the total.
        assertTrue(total > 0 && total == CrashDetail.getRamTotal());
        assertTrue(current > 0 && current <= total);
        assertFalse(JNIInterface.isLowMemory());
    }
}
