/*
 * Tests CapClient against a CapServerStub HTTP server under Robolectric. It covers the initialize
 * handshake, install and uuid requests, quest-action sending, the retry queue, and the app wall
 * and fingerprint web views. restart() drops only the client and device singletons, so persisted
 * SharedPreferences data and the server clock survive, as after a process restart. reset() also
 * clears the server time and the foreground/background timestamps. Requests run on the
 * CapRequestScheduledExecutor thread and callbacks on the main looper, so each sending step is
 * followed by settle() before stub counts are read.
 */
package jp.elbeza.cap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import capserver.CapServerStub;
import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapDevice;
import jp.elbeza.cap.internal.CapServerTime;
import jp.elbeza.cap.internal.CapSharedDataStore;
import jp.elbeza.cap.internal.network.CapRequestScheduledExecutor;
import jp.elbeza.cap.internal.network.CapServerResponse;
import jp.elbeza.cap.internal.view.CapWebViewDialog;
import jp.elbeza.cap.internal.view.CapWebViewHelper;
import jp.elbeza.mylittledoll.NativeActivity;
import jp.elbeza.mylittledoll.NativeLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CapClientTest {
    /**
     * RPC paths whose requests the stub counts.
     */
    static final String INSTALL = "/rpc/client/install", UUID = "/rpc/client/uuid", ACTION = "/rpc/client/action";
    /**
     * One day in milliseconds: the reset interval the stub's service status reports, and the step
     * used to move server time.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    private CapServerStub stub;
    private ActivityController<NativeActivity> controller;
    private NativeActivity activity;
    /**
     * Every result passed to the initialize callback, in order of arrival.
     */
    private final List<Boolean> inits = new ArrayList<>();

    /**
     * Writes a private static field; the name must match the declared field exactly.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void restart() throws Exception {
        setStatic(CapClient.class, "sInstance", null);
        setStatic(CapDevice.class, "sInstance", null);
    }

    static void reset() throws Exception {
        // Drains pending work first, so a request left over from the last test cannot run against
        // freshly cleared singletons.
        settle();
        restart();
        // Cleared here but not in restart(), so a clock moved forward within a test stays moved
        // across a simulated restart.
        setStatic(CapServerTime.class, "sInstance", null);
        setStatic(CapClient.class, "sLastForegroundCalledTimeMSec", 0L);
        setStatic(CapClient.class, "sLastBackgroundCalledTimeMSec", 0L);
        NativeLog.clear();
    }

    // Waits until the request thread and the main looper have nothing left.
    static void settle() throws Exception {
        Field f = CapRequestScheduledExecutor.class.getDeclaredField("mExecutor");
        f.setAccessible(true);
        ExecutorService executor = (ExecutorService) f.get(CapRequestScheduledExecutor.getInstance());
        // Each round waits for the work queued ahead of an empty task on the request thread, then
        // runs what that work posted to the main looper. Three rounds drain chains that bounce
        // between the two up to three times.
        for (int i = 0; i < 3; i++) {
            // The 20-second limit makes a stuck request fail the test with a TimeoutException
            // instead of hanging it.
            executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() throws Exception {
        reset();
        // A fresh stub per test means its request counts start at zero.
        stub = new CapServerStub().start();
        controller = Robolectric.buildActivity(NativeActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        reset();
        stub.stop();
    }

    private CapClient client() throws Exception {
        return CapClient.getInstance();
    }

    private void init() throws Exception {
        // The appid 40005 and language "ja" reappear in the app wall URL asserted later.
        client().initialize(activity, new CapConfig().setAppid(40005).setLang("ja").setServerUrl(stub.url()), inits::add);
        settle();
    }

    private void foreground(long advanceMSec) throws Exception {
        // Moves server time forward before the pause/resume cycle, so the resume sees that much
        // time elapsed; the tests pass 31000 to move 31 seconds, or 0.
        CapServerTime.getInstance().updateServerTime(CapServerTime.getInstance().getServerTimeMsec() + advanceMSec);
        controller.pause().resume();
        settle();
    }

    private int quest(String name, String type, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // The returned ACTION count is cumulative over the whole test, not per call.
            client().checkAndDoQuestAction(name, type, 3, "{}");
        }
        settle();
        return stub.count(ACTION);
    }

    // Calls the page's "CapSDK" object off the main thread, as the page does.
    private static void page(WebView web, String method, Object arg) throws Exception {
        Object js = shadowOf(web).getJavascriptInterface("CapSDK");
        // Chooses the overload by argument type: an Integer maps to an int parameter, anything
        // else to String.
        Method m = js.getClass().getMethod(method, arg instanceof Integer ? int.class : String.class);
        m.setAccessible(true);
        // Invoked on its own thread and joined, then the main looper is idled so that UI work the
        // interface posts takes effect.
        Thread t = new Thread(() -> {
            try {
                m.invoke(js, arg);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeSendsInstallOnceAndUuidForStoredUser() throws Exception {
        // The first init sends one install, records the install time and sends no uuid. After a
        // stored user and a restart, init sends a uuid carrying that user and no second install. A
        // foreground 31 seconds later sends another uuid.
        init();
        assertEquals(List.of(true), inits);
        assertTrue(NativeLog.has("CapSDK.nativeInitializeOnIntialized(true)"));
        assertTrue(client().canOpenContentView("ELBEZA_APP_WALL"));
        assertEquals(DAY, client().getServiceStatus().getResetIntervalMSec());
        assertEquals(1, stub.count(INSTALL));
        assertTrue(CapSharedDataStore.loadInstalled() > 0);
        assertEquals(0, stub.count(UUID));

        CapSharedDataStore.storeUser("user-1");
        restart();
        init();
        assertEquals(1, stub.count(INSTALL));
        assertEquals(1, stub.count(UUID));
        assertTrue(stub.requests().stream().anyMatch(r -> r.path.equals(UUID) && r.body.contains("\"user\":\"user-1\"")));

        foreground(31000);
        assertEquals(1, stub.count(INSTALL));
        assertEquals(2, stub.count(UUID));
    }

    @Test
    public void maintenanceClosesContentViewAndSendsNoInstall() throws Exception {
        // Under maintenance, init still reports true, but the content view cannot open and no
        // install is sent, even after a later foreground.
        stub.setMaintenance(true);
        init();
        assertEquals(List.of(true), inits);
        assertFalse(client().canOpenContentView("ELBEZA_APP_WALL"));
        foreground(31000);
        assertEquals(0, stub.count(INSTALL));
    }

    @Test
    public void serverDownFailsThenForegroundRetriesHandshakeAndInstall() throws Exception {
        // With the server down, the callback gets false and the client stays uninitialized.
        stub.stop();
        init();
        assertEquals(List.of(false), inits);
        assertTrue(NativeLog.has("CapSDK.nativeInitializeOnIntialized(false)"));
        assertFalse(client().isInitialized());
        assertEquals(CapServerResponse.ERROR_TYPE.ServerFail, CapServerResponse.ERROR_TYPE.fromInteger(-2));

        stub.start();
        // A foreground with the server back retries the handshake, so true is appended. The
        // install sent under ecode 6000 is not recorded (installed stays 0); the next foreground
        // with ecode 0 sends it again and records it.
        stub.setEcode(6000);
        foreground(0);
        assertEquals(List.of(false, true), inits);
        assertTrue(NativeLog.has("CapSDK.nativeInitializeOnIntialized(true)"));
        assertEquals(1, stub.count(INSTALL));
        assertEquals(0L, (long) CapSharedDataStore.loadInstalled());

        stub.setEcode(0);
        foreground(31000);
        assertEquals(2, stub.count(INSTALL));
        assertTrue(CapSharedDataStore.loadInstalled() > 0);
    }

    @Test
    public void dailyAndTaskQuestRulesSurviveRestart() throws Exception {
        init();
        // Counts are cumulative. Two daily calls send nothing, the third sends (0 to 1), and a
        // fourth that day does not. The two task calls together add one send (1 to 2).
        assertEquals(0, quest("login", "D", 2));
        assertEquals(1, quest("login", "D", 1));
        assertEquals(1, quest("login", "D", 1));
        assertEquals(2, quest("tutorial", "T", 2));

        String raw = CapSharedDataStore.getSharedPreferences().getString("questactiondata", "");
        // The stored text shows no quest name, yet it loads back with an action count of 3.
        assertFalse(raw.isEmpty() || raw.contains("login"));
        assertEquals(3, CapSharedDataStore.loadQuestActionData().get("login").getActionCount());

        restart();
        init();
        // After the restart, the persisted counts keep both quests from sending again. One day
        // later, login again sends only on the third call (2 to 3).
        assertEquals(2, quest("login", "D", 1));
        assertEquals(2, quest("tutorial", "T", 1));
        CapServerTime.getInstance().updateServerTime(CapServerTime.getInstance().getServerTimeMsec() + DAY);
        assertEquals(2, quest("login", "D", 2));
        assertEquals(3, quest("login", "D", 1));
    }

    @Test
    public void retryEcodeKeepsActionQueuedUntilSuccessOrExpiry() throws Exception {
        init();
        // Under ecode 6808 the action stays queued, and checkAndRun sends it again (1 to 2). Once
        // ecode is 0, the next run sends it (3) and empties the queue.
        stub.setEcode(6808);
        assertEquals(1, quest("share", "T", 1));
        assertEquals(1, CapSharedDataStore.loadRequestWaitingQueues().size());
        CapRequestScheduledExecutor.getInstance().checkAndRun();
        settle();
        assertEquals(2, stub.count(ACTION));
        assertEquals(1, CapSharedDataStore.loadRequestWaitingQueues().size());
        stub.setEcode(0);
        CapRequestScheduledExecutor.getInstance().checkAndRun();
        settle();
        assertEquals(3, stub.count(ACTION));
        assertTrue(CapSharedDataStore.loadRequestWaitingQueues().isEmpty());

        // Ecode 6810 sends once and queues nothing.
        stub.setEcode(6810);
        assertEquals(4, quest("invite", "T", 1));
        assertTrue(CapSharedDataStore.loadRequestWaitingQueues().isEmpty());

        stub.setEcode(6808);
        assertEquals(5, quest("rate", "T", 1));
        // A queued action two days old is dropped by checkAndRun without being sent, so the count
        // stays 5.
        CapServerTime.getInstance().updateServerTime(CapServerTime.getInstance().getServerTimeMsec() + 2 * DAY);
        CapRequestScheduledExecutor.getInstance().checkAndRun();
        settle();
        assertEquals(5, stub.count(ACTION));
        assertTrue(CapSharedDataStore.loadRequestWaitingQueues().isEmpty());
    }

    @Test
    public void contentViewLoadsUrlGetsLifecycleAndReportsDismissal() throws Exception {
        init();
        List<String> dismissed = new ArrayList<>();
        // The dismissal listener records "id:code".
        client().showContentView(activity, "ELBEZA_APP_WALL", (id, code) -> dismissed.add(id + ":" + code));
        CapWebViewDialog dialog = client().getContentView();
        WebView web = dialog.getWebView();
        assertTrue(dialog.isShowing());
        // The URL is built from the server URL, appid, an empty uuid, the language, the app
        // package and the OS.
        assertEquals(stub.url() + "/appwall?appid=40005&uuid=&lang=ja&package=" + activity.getPackageName() + "&os=android",
                shadowOf(web).getLastLoadedUrl());

        // Resume reaches the page as onApplicationWillEnterForeground(); background reaches it
        // only through the explicit call.
        controller.pause().resume();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("onApplicationWillEnterForeground()"));
        client().onApplicationDidEnterBackground();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("onApplicationDidEnterBackground()"));

        // close(7) from the page reaches the listener and the native callback, dismisses the
        // dialog and clears the client's reference to it.
        page(web, "close", 7);
        assertEquals(List.of("ELBEZA_APP_WALL:7"), dismissed);
        assertTrue(NativeLog.has("CapSDK.nativeContentViewOnContentDismissed(ELBEZA_APP_WALL,7)"));
        assertFalse(dialog.isShowing());
        assertNull(client().getContentView());
    }

    @Test
    public void webFingerprintIdIsStoredAndRestored() throws Exception {
        init();
        // The fingerprint getter HTML is loaded directly into the web view. Once the page reports
        // an id, the view is released, and after a restart the id is restored from storage.
        client().loadWebFingerPrintId(activity);
        CapWebViewDialog view = client().getFingerPrintView();
        assertEquals(CapWebViewHelper.getFingerPrintGetterHtml(), shadowOf(view.getWebView()).getLastLoadDataWithBaseURL().data);

        page(view.getWebView(), "setFingerprintId", "fp-1234");
        assertNull(client().getFingerPrintView());
        restart();
        init();
        assertEquals("fp-1234", CapDevice.getInstance().getFingerprintId());
    }
}
