/*
 * Fetches the device's push token from Firebase Messaging and passes it to
 * NotificationService.setDeviceToken. The service then stops itself when the token task completes,
 * whether it succeeded or failed. On API 26 and up it first moves into the foreground, using a
 * notification on the push channel that FirebaseBridge.onCreate creates at application start.
 */
package jp.elbeza.mylittledoll;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Fetches the push token and hands it to native code, then stops.
 */
public class RegistrationIntentService extends Service {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();
    /**
     * Identifies the foreground notification; startForeground does not accept 0 as an id.
     */
    private static final int NOTIFICATION_ID = 3000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService from API 26, so it must enter the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ a notification must name an existing channel, so FirebaseBridge.onCreate
            // has to have run before this service starts.
            Notification notification = new Notification.Builder(this, MyLittleDollGcmListenerService.CHANNEL_PUSH_ID)
                    .setSmallIcon(R.drawable.noti_icon)
                    .setContentTitle(getString(R.string.notification_title))
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }

        // The token arrives asynchronously, so onStartCommand returns before the listener runs.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "push token: " + task.getResult());
                    NotificationService.setDeviceToken(task.getResult());
                } else {
                    Log.w(TAG, "push token failed", task.getException());
                }
                // Called in both branches so that the service and its foreground notification
                // never outlive the fetch.
                stopSelf();
            }
        });
        // If the process dies before the token arrives, the service is not recreated; the fetch
        // runs again only when the service is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
