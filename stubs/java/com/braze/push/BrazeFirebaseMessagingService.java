/* Stand-in for Braze (not available on this machine; see README): claims (and logs) only
 * pushes Braze sent, which carry the data key "_ab" = "true". */
package com.braze.push;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class BrazeFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Braze also shows the notification; this stub only logs it.
     */
    public static boolean handleBrazeRemoteMessage(Context context, RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (!"true".equals(data.get("_ab"))) return false;
        Log.i("Braze", "push " + data);
        return true;
    }
}
