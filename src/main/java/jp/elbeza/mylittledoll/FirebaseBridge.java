package jp.elbeza.mylittledoll;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.FirebaseApp;

/**
 * Sets up push messaging at application start, with the channel that local and remote
 * notifications are posted on.
 */
public class FirebaseBridge {

    public static void onCreate(Application app) {
        // Must run before any messaging call, such as the token fetch in
        // RegistrationIntentService.
        FirebaseApp.initializeApp(app);

        // Channels exist only from API 26. Notifications posted there on a missing channel are not
        // shown, so this must run before any notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(MyLittleDollGcmListenerService.CHANNEL_PUSH_ID,
                    app.getString(R.string.channel_push_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not duplicate it; it only refreshes its
            // name.
            manager.createNotificationChannel(channel);
        }
    }
}
