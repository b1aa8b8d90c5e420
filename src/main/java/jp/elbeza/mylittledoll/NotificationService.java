/*
 * Schedules local notifications as one-shot wake-up alarms that broadcast to
 * LocalNotificationReceiver, and cancels every alarm it has scheduled. Each alarm gets its own
 * request code from a counter persisted in Variables.SHARE_PREF, so cancellation can rebuild
 * matching PendingIntents from the codes alone. setAppActivity must be called before
 * addNotification or cancelAllNotifications, because both reach the system through the stored
 * activity. SHARE_PREF must also be set before sharedInstance is first called, since the
 * instance's field initializer reads from it.
 */
package jp.elbeza.mylittledoll;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class NotificationService {
    public static NotificationService _instance = null;
    private static Activity sActivity = null;

    private static final String TAG = NotificationService.class.getSimpleName();

    public static final int REQ_CODE = 100;
    private static final String PREF_NOTIFICATION_ID = "notificationId";
    /**
     * Next request code to hand out; codes REQ_CODE up to this value minus one are the ones
     * cancelNotifications walks. Kept in SHARE_PREF, so a relaunched process still cancels the
     * alarms scheduled before it.
     */
    private int notificationId = Variables.SHARE_PREF.getInt(PREF_NOTIFICATION_ID, REQ_CODE);

// singleton
    public static NotificationService sharedInstance() {
        if(_instance == null ) {
            _instance = new NotificationService();
        }
        return _instance;
    }
    public void setAppActivity(Activity activity) { sActivity = activity; }

    /**
     * Each call uses up one request code and saves the incremented counter right away; for
     * example, with the counter at 100 the intent gets code 100 and 101 is stored. Distinct codes
     * keep alarms apart, because FLAG_UPDATE_CURRENT on a reused code would overwrite the extras
     * of an existing PendingIntent.
     */
    private PendingIntent getPendingIntent(String message, String _userInfo) {
        Intent toLaunch = new Intent(sActivity.getApplicationContext(), LocalNotificationReceiver.class);
        toLaunch.putExtra("message", message);
        toLaunch.putExtra("userinfo", _userInfo);

        PendingIntent pintent;
        // Apps targeting Android 12 (S) and later must declare mutability, so FLAG_IMMUTABLE is
        // added only on those releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pintent = PendingIntent.getBroadcast(sActivity.getApplicationContext(), notificationId++, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pintent = PendingIntent.getBroadcast(sActivity.getApplicationContext(), notificationId++, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Variables.SHARE_PREF.edit().putInt(PREF_NOTIFICATION_ID, notificationId).commit();
        return pintent;
    }

    /**
     * The rebuilt intents carry no extras, yet they still match, because PendingIntent matching
     * ignores extras and compares component and request code. For example, a counter of 103
     * cancels codes 100, 101 and 102, then resets to 100.
     */
    private void cancelNotifications() {
        AlarmManager alarmManager = (AlarmManager) sActivity.getSystemService(Context.ALARM_SERVICE);

        for (int i = REQ_CODE; i < notificationId; i++) {
            Intent toLaunch = new Intent(sActivity.getApplicationContext(), LocalNotificationReceiver.class);
            PendingIntent pintent;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pintent = PendingIntent.getBroadcast(sActivity.getApplicationContext(), i, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pintent = PendingIntent.getBroadcast(sActivity.getApplicationContext(), i, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            alarmManager.cancel(pintent);
        }
        notificationId = REQ_CODE;
        Variables.SHARE_PREF.edit().putInt(PREF_NOTIFICATION_ID, notificationId).commit();
    }

    /**
     * Fires about time seconds from now on the wall clock, waking the device. On newer API levels,
     * AlarmManager.set may deliver inexactly. The return value is always true once the alarm is
     * set.
     */
    public static boolean addNotification (String message, String userInfo, int time ) {
        Log.w(TAG, "[LocalPush] added Local Notification : " + message + ", userinfo : " + userInfo + ", after " + time + "secs");

        AlarmManager alarmManager = (AlarmManager) sActivity.getSystemService(Context.ALARM_SERVICE);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, time);

        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sharedInstance().getPendingIntent(message, userInfo));

        return true;
    }

    public static boolean cancelAllNotifications() {
        Log.w(TAG, "[LocalPush] cancelAllNotifications");
        sharedInstance().cancelNotifications();
        return true;
    }

    public static native void setDeviceToken(String token);
}
