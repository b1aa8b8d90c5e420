/*
 * Checks app start-up. After NativeActivity setup, Variables must hold the app id, version,
 * directories and a UUID that is also saved in the "TaneConfig" preferences. The JSON given to
 * nativeSetSystemInformation must carry the same values. Further tests check that a version name
 * not matching the version code leaves other fields untouched, that lifecycle and low-memory
 * events reach native calls, and that deep links and share results are passed to the game.
 * NativeLog is cleared before each test.
 */
package jp.elbeza.mylittledoll;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    /**
     * The same Application object is used throughout, and its onCreate is called again directly to
     * rerun start-up.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        NativeLog.clear();
    }

    @Test
    public void startFillsVariablesAndSendsSystemInformation() throws Exception {
        Robolectric.buildActivity(NativeActivity.class).setup();
        assertEquals(40005, Variables.APPID);
        assertEquals("R", Variables.PHASE);
        assertEquals(1, Variables.MARKETID);
        assertEquals("jp.elbeza.mylittledoll", Variables.MARKET_APPID_1);
        assertEquals("1.0.0", Variables.VERSION_NAME);
        assertEquals(1000, Variables.VERSION_CODE);
        assertEquals(1000, Variables.RES_VERSION_CODE);
        assertEquals(app.getFilesDir().getAbsolutePath() + "/", Variables.WRITABLE_DIR);
        assertEquals(app.getExternalCacheDir().getParent() + "/", Variables.EXTERNAL_DIR);
        // The pattern is digits, an underscore, then 32 lowercase hex digits.
        assertTrue(Variables.APPUUID.matches("\\d+_[0-9a-f]{32}"));
        assertEquals(Variables.APPUUID, app.getSharedPreferences("TaneConfig", 0).getString("apuuid", null));
        assertFalse(Variables.DEVICEID.trim().isEmpty());

        // The call is logged as name(json). For "JNIInterface.nativeSetSystemInformation({...})",
        // the substring from just after the first '(' to length-1 drops the closing ')' and leaves
        // the JSON.
        String call = NativeLog.calls().stream().filter(c -> c.startsWith("JNIInterface.nativeSetSystemInformation("))
                .findFirst().get();
        JsonNode info = new ObjectMapper().readTree(call.substring(call.indexOf('(') + 1, call.length() - 1));
        assertEquals(40005, info.get("appid").asInt());
        assertEquals(1000, info.get("resvercode").asInt());
        assertEquals(1000, info.get("vercode").asInt());
        assertEquals("1.0.0", info.get("vername").asText());
        assertEquals(Variables.APPUUID, info.get("appuuid").asText());
        assertEquals(Variables.DEVICEID, info.get("deviceid").asText());
        assertEquals(Variables.EXTERNAL_DIR, info.get("externalpath").asText());
        assertFalse(info.get("iscracked").asBoolean());

        String uuid = Variables.APPUUID;
        // With APPUUID blanked, a second onCreate must bring back the same value rather than a new
        // one, which matches the copy kept in preferences.
        Variables.APPUUID = "";
        app.onCreate();
        assertEquals(uuid, Variables.APPUUID);
    }

    @Test
    public void versionNameDisagreeingWithVersionCodeLeavesDefaults() {
        // Only the version name changes. The version code stays 1000, so the two no longer agree.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.1";
        // These sentinel values show which fields onCreate leaves alone in this case. VERSION_NAME
        // is still updated, but the package name, resource version code and UUID are not.
        Variables.PACKAGE_NAME = "sentinel";
        Variables.RES_VERSION_CODE = -7;
        Variables.APPUUID = "sentinel";
        app.onCreate();
        assertEquals("1.0.1", Variables.VERSION_NAME);
        assertEquals("sentinel", Variables.PACKAGE_NAME);
        assertEquals(-7, Variables.RES_VERSION_CODE);
        assertEquals("sentinel", Variables.APPUUID);
    }

    @Test
    public void lifecycleReachesTheGame() {
        ActivityController<NativeActivity> c = Robolectric.buildActivity(NativeActivity.class).setup();
        NativeLog.clear();
        // Gaining focus straight after setup does not count as returning to the foreground. Only
        // focus regained after a pause does.
        c.windowFocusChanged(true);
        assertFalse(NativeLog.has("JNIInterface.nativeAppWillEnterForeground()"));
        c.pause();
        assertTrue(NativeLog.has("JNIInterface.nativeAppDidEnterBackground()"));
        c.resume().windowFocusChanged(true);
        assertTrue(NativeLog.has("JNIInterface.nativeAppWillEnterForeground()"));
        app.onLowMemory();
        assertTrue(NativeLog.has("JNIInterface.nativeOnLowMemory()"));
    }

    @Test
    public void deepLinkAndShareResultReachTheGame() {
        NativeActivity a = Robolectric.buildActivity(NativeActivity.class).setup().get();
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mld://open/event?id=1")));
        assertTrue(NativeLog.has("DeviceService.nativeOpenURL(mld://open/event?id=1)"));
        // Request code 1251 with RESULT_OK reaches the game as share result 4.
        a.onActivityResult(1251, Activity.RESULT_OK, null);
        assertTrue(NativeLog.has("DeviceService.nativeCompletedShare(4)"));
    }
}
