/*
 * Checks local notifications. addNotification schedules an alarm the given number of seconds
 * ahead. Firing the alarm posts a "channel_push" notification with the app's title and the message
 * text. Tapping it reports the info string to the game once through
 * DeviceService.pushedNotification. cancelAllNotifications must remove every alarm even after the
 * service's static _instance is cleared. setUp also clears _instance, so no instance carries over
 * from another test.
 */
package jp.elbeza.mylittledoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow lists the alarms that were scheduled and can fire them.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() {
        NotificationService._instance = null;
        ShadowLog.clear();
    }

    @Test
    public void scheduledNotificationIsPostedAndItsTapReachesGame() {
        ActivityController<NativeActivity> controller = Robolectric.buildActivity(NativeActivity.class).setup();
        long now = System.currentTimeMillis();
        NotificationService.addNotification("Come back", "info1", 60);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // 60 seconds becomes now + 60000 ms. The 1000 ms tolerance covers time passing between
        // reading the clock and scheduling.
        assertEquals(now + 60000, scheduled.get(0).triggerAtTime, 1000);

        alarms.fireAlarm(scheduled.get(0));
        // Idling the main looper runs the work the alarm posted before the notification is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("channel_push"));
        // The notification is looked up by id 0.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("channel_push", n.getChannelId());
        assertEquals(app.getString(R.string.notification_title), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Come back", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The saved intent of the content PendingIntent is what a tap would deliver.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        controller.newIntent(tap);
        assertTrue(NativeLog.has("DeviceService.pushedNotification(info1,true)"));
        NativeLog.clear();
        // A fresh launch with the tap intent, followed by two pause/resume cycles, must report the
        // info only once, not on every resume.
        ActivityController<NativeActivity> launched = Robolectric.buildActivity(NativeActivity.class, tap).setup();
        launched.pause().resume().pause().resume();
        assertEquals(1, java.util.Collections.frequency(NativeLog.calls(), "DeviceService.pushedNotification(info1,true)"));
    }

    @Test
    public void cancelAllCancelsEveryScheduledAlarm() {
        Robolectric.buildActivity(NativeActivity.class).setup();
        // The three alarms are set 60, 120 and 180 seconds ahead.
        for (int i = 1; i <= 3; i++) NotificationService.addNotification("m" + i, "u" + i, i * 60);
        assertEquals(3, alarms.getScheduledAlarms().size());
        // Cancelling must still find the alarms without the instance that scheduled them.
        NotificationService._instance = null; // the process was killed and the app relaunched
        NotificationService.cancelAllNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
