/*
 * Checks push handling and registration. receive turns key/value pairs into a RemoteMessage, gives
 * it to MyLittleDollGcmListenerService and returns the notification posted with id 0, or null. The
 * tests cover messages marked "_ab" being left unshown, text taken from the body or from the
 * joined "loc-args" of a JSON "pattern", and the choice of sound. They also cover registration
 * needing Play services, the token being passed to the game, and a token refresh restarting
 * registration.
 */
package jp.elbeza.mylittledoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The service is created on the first receive and then reused for the rest of the test.
     */
    private MyLittleDollGcmListenerService push;

    @Before
    @After
    public void reset() {
        // Play services start out as missing, so the registration test must switch them on itself.
        // Resetting after each test stops a SUCCESS from carrying over.
        GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
        ShadowLog.clear();
    }

    private Notification receive(String... kv) {
        if (push == null) push = Robolectric.setupService(MyLittleDollGcmListenerService.class);
        Bundle b = new Bundle();
        // Arguments are read in pairs, key then value; for example, ("a","1","b","2") gives {a=1,
        // b=2}. An odd count would index past the end.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        // Cancelling first makes getNotification(0) return null unless this message posted
        // something.
        nm.cancelAll();
        push.onMessageReceived(new RemoteMessage(b));
        return shadowOf(nm).getNotification(0);
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void brazePushLeftToBrazeOthersShownWithBody() {
        // A message with "_ab" set to "true" posts nothing here.
        assertNull(receive("_ab", "true", "gcm.n.body", "From Braze"));
        // The body wins over the pattern, so the text is "Hello" rather than "x".
        Notification n = receive("gcm.n.body", "Hello", "pattern", "{\"loc-args\":[\"x\"]}");
        assertEquals("channel_push", n.getChannelId());
        assertEquals("Hello", text(n));
        // With no "sound" key, no sound URI is set and the default-sound flag is used instead.
        assertNull(n.sound);
        assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
    }

    @Test
    public void patternArgsJoinedBrokenPatternEmptySoundKeyUsesBundledSound() {
        // The loc-args are joined with no separator: "Hi " + "Ann" gives "Hi Ann". A "sound" key,
        // even "default", selects the bundled push_sound1 resource and clears DEFAULT_SOUND.
        Notification n = receive("pattern", "{\"loc-args\":[\"Hi \",\"Ann\"]}", "sound", "default");
        assertEquals("Hi Ann", text(n));
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.push_sound1), n.sound);
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        // A pattern that does not parse still posts a notification, with empty text.
        assertEquals("", text(receive("pattern", "{broken")));
    }

    @Test
    public void registrationNeedsPlayServicesAndHandsTokenToGame() {
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        ShadowApplication sa = shadowOf(activity.getApplication());
        sa.clearStartedServices();
        // With Play services missing, a dialog is shown and no service is started.
        activity.checkAndStartGCMService();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(sa.getNextStartedService());

        GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        activity.checkAndStartGCMService();
        Intent started = sa.getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // Creating the service and sending it one start command runs the registration.
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1).get();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token that FirebaseMessaging returns is what reaches the game through
        // setDeviceToken.
        assertTrue(NativeLog.has("NotificationService.setDeviceToken(" + token + ")"));
        ShadowService ss = shadowOf(service);
        // Registration runs as a foreground service with a "channel_push" notification and stops
        // itself when done.
        assertEquals("channel_push", ss.getLastForegroundNotification().getChannelId());
        assertTrue(ss.isStoppedBySelf());
    }

    @Test
    public void tokenRefreshRestartsRegistration() {
        // Starting the instance-ID service with this action intent must start
        // RegistrationIntentService.
        Robolectric.buildService(MyLittleDollInstanceIDService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
    }
}
