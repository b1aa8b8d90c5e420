/*
 * Checks that the Braze bridge forwards user IDs, custom events, purchases and push settings, by
 * reading back what it printed under the "Braze" log tag. Before each test, the bridge's static
 * API key is cleared by reflection and a NativeActivity is brought up. This lets the first test
 * show that calls made before setup print nothing. The log is cleared after setup, so only the
 * calls under test are compared.
 */
package jp.elbeza.mylittledoll;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BrazeTest {

    @Before
    public void setUp() throws Exception {
        resetKey();
        Robolectric.buildActivity(NativeActivity.class).setup();
        ShadowLog.clear();
    }

    @After
    public void resetKey() throws Exception {
        // The key is static, so a setup call in one test would carry into the next without this
        // reset. The method also runs as @After for the same reason.
        Field key = BrazeBridge.class.getDeclaredField("_brazeApiKey");
        key.setAccessible(true);
        key.set(null, null);
    }

    private static List<String> braze() {
        List<String> lines = new ArrayList<>();
        // Messages come back in the order they were logged, which the list comparisons below
        // depend on.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Braze")) lines.add(item.msg);
        return lines;
    }

    @Test
    public void sendsUserEventsAndPurchaseAfterSetup() {
        BrazeBridge.setUserID("u0");
        BrazeBridge.setCustomEvent("e0", "{\"s\":\"x\"}");
        BrazeBridge.setPurchaseEvent("p0", "JPY", 1, 1, null);
        // With no key set, none of the three calls prints anything.
        assertEquals(new ArrayList<String>(), braze());

        BrazeBridge.setup("key");
        ShadowLog.clear();
        BrazeBridge.setUserID("u1");
        BrazeBridge.setCustomEvent("ev", "{\"s\":\"x\",\"b\":true,\"i\":3,\"f\":1.5}");
        BrazeBridge.setPurchaseEvent("p1", "JPY", 1.99, 2, null);
        // The expected lines show that the boolean "b" is left out of the event map and that whole
        // numbers arrive as Long. They also show the purchase is logged as USD with quantity 2,
        // even though "JPY" was passed.
        assertEquals(Arrays.asList("changeUser u1", "user u1 push subscription SUBSCRIBED",
                "logCustomEvent ev {s=x (String), i=3 (Long), f=1.5 (Double)}", "logPurchase p1 1.99 USD x2"), braze());
    }

    @Test
    public void pushOnlyOnChangeAndNonObjectDropped() {
        BrazeBridge.setup("key");
        BrazeBridge.setUserID("u2");
        ShadowLog.clear();
        // The user is already subscribed, so 1 prints nothing, the first 0 prints UNSUBSCRIBED,
        // and the repeated 0 prints nothing.
        BrazeBridge.setPushNotificationType(1);
        BrazeBridge.setPushNotificationType(0);
        BrazeBridge.setPushNotificationType(0);
        // A JSON array instead of an object drops both the custom event and the purchase whose
        // properties are "[1]".
        BrazeBridge.setCustomEvent("bad", "[1]");
        BrazeBridge.setPurchaseEvent("p2", "JPY", 1, 1, "[1]");
        assertEquals(Arrays.asList("user u2 push subscription UNSUBSCRIBED"), braze());
    }
}
