/*
 * Launches NativeActivity and polls for the advertising id passed to
 * JNIInterface.nativeCompletedLoadAdvertisingId. With no id the game gets "", with an id it gets
 * that id, and with the flag set it gets the id plus "-disabled".
 */
package jp.elbeza.mylittledoll;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdIdTest {
    private static final String CALL = "JNIInterface.nativeCompletedLoadAdvertisingId(";

    /**
     * Runs before and after each test, so no id carries over.
     */
    @Before
    @After
    public void reset() {
        AdvertisingIdClient.setAdvertisingIdInfo(null, false);
    }

    private static String adIdAtLaunch() throws InterruptedException {
        NativeLog.clear();
        Robolectric.buildActivity(NativeActivity.class).setup();
        // The id arrives from another thread, so this polls up to 500 times at 10 ms intervals
        // (about 5 s), idling the main looper each time, and returns null if the id never arrives.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String c : NativeLog.calls()) if (c.startsWith(CALL)) return c.substring(CALL.length(), c.length() - 1);
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void advertisingIdReachesGame() throws Exception {
        assertEquals("", adIdAtLaunch());
        AdvertisingIdClient.setAdvertisingIdInfo("ad-1", false);
        assertEquals("ad-1", adIdAtLaunch());
        AdvertisingIdClient.setAdvertisingIdInfo("ad-1", true);
        assertEquals("ad-1-disabled", adIdAtLaunch());
    }
}
