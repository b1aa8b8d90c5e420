/*
 * Receives Firebase Cloud Messaging messages, passes any that Braze recognises to the Braze SDK,
 * and shows the rest as a notification that opens NativeActivity. The text is the message's
 * notification body when one is present. Otherwise it is the "loc-args" strings of the JSON in the
 * "pattern" data entry, joined together. The mere presence of a "sound" data entry selects the
 * bundled push sound, and without it the default sound is used. Vibration is always added, and the
 * notification is posted with ID 0, replacing whichever notification is shown under that ID.
 */
package jp.elbeza.mylittledoll;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.braze.push.BrazeFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLittleDollGcmListenerService extends FirebaseMessagingService {

	private static final String TAG = MyLittleDollGcmListenerService.class.getSimpleName();
	/**
	 * Differs from NotificationService.REQ_CODE, used for local notifications, so NativeActivity
	 * does not treat a remote push tap as a local-notification tap.
	 */
	public static final int REQ_CODE = 2000;

	/**
	 * Shared with LocalNotificationReceiver, so on API 26+ both kinds of notification follow one
	 * channel's settings.
	 */
	public static final String CHANNEL_PUSH_ID = "channel_push";

	public static final String SOUND_KEY = "sound";
	/**
	 * The value is a JSON object in string form whose "loc-args" array supplies the notification
	 * text.
	 */
	public static final String NOTIFICATION_PATTERN = "pattern";
	public static final String LOCALE_KEY = "loc-key";
	public static final String LOCALE_ARGS = "loc-args";

	@Override
	public void onNewToken(String token) {

		// Only defers to the superclass; the token is not stored here.
		super.onNewToken(token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		DebugManager.printLog("TESTTEST // onMessageReceived == "+ remoteMessage.getData());
		DebugManager.printLog("TESTTEST // onMessageReceived  notification == "+ remoteMessage.getNotification());

		// If the notification successfully parsed as a Braze push notification, the SDK will
		// handle displaying it and we don't need to do anything else. Otherwise, treat this
		// notification like a regular notification.
		if (BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage)){
			return;
		}
		// Reached only when handleBrazeRemoteMessage returns false.
		showNotification(remoteMessage);
	}

	private void showNotification(RemoteMessage remoteMessage){

		DebugManager.printLog("TESTTEST // data = "+remoteMessage.getData());

		Intent intent = new Intent(this, NativeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Unlike the local notification, no "userinfo" extra is attached.
		intent.putExtra("push.reqcode", REQ_CODE);

		// FLAG_ONE_SHOT lets the PendingIntent fire only once, so a second tap on the same
		// notification cannot relaunch with it.
		int flags = PendingIntent.FLAG_ONE_SHOT;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			flags = PendingIntent.FLAG_IMMUTABLE | flags;
		}

		PendingIntent contentIntent = PendingIntent.getActivity(this, REQ_CODE, intent, flags);

		Resources resources = getResources();
		Bitmap bmLageIcon = BitmapFactory.decodeResource(resources, R.drawable.icon);

		//build notification
		String content = getNotificationContent(remoteMessage);

		Notification notification;
		// On API 26+ NotificationCompat binds the notification to CHANNEL_PUSH_ID. BigTextStyle
		// shows the full text when the notification is expanded.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			notification = new NotificationCompat.Builder(this, CHANNEL_PUSH_ID)
					.setTicker( content )
					.setSmallIcon(R.drawable.noti_icon)
					.setContentTitle(resources.getString(R.string.notification_title))
					.setContentText(content)
					.setContentIntent(contentIntent)
					.setLargeIcon(bmLageIcon)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
					.setAutoCancel(true)
					.setLights(0x780E45, 1000, 500)
					.build();
		}else {
			notification = new Notification.Builder(this)
					.setTicker(content)
					.setSmallIcon(R.drawable.noti_icon)
					.setContentTitle(resources.getString(R.string.notification_title))
					.setContentText(content)
					.setContentIntent(contentIntent)
					.setLargeIcon(bmLageIcon)
					.setStyle(new Notification.BigTextStyle().bigText(content))
					.setAutoCancel(true)
					.setLights(0x780E45, 1000, 500)
					.build();
		}

		// Sound and vibration are adjusted after build(). On API 26+ the channel's own sound
		// setting takes precedence over these fields.
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		if(getNotificationSound(remoteMessage) != null) {
			notification.sound = getNotificationSound(remoteMessage);
		}else{
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		//publish notification
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(0 /* ID*/, notification);
	}

	private Uri getNotificationSound(RemoteMessage remoteMessage){
		// Any non-null value, even an empty one, selects push_sound1; the value's content is never
		// read.
		String sound = remoteMessage.getData().get(SOUND_KEY);
		if(sound == null){
			return null;
		}

		return Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.push_sound1);
	}
	
	private String getNotificationContent(RemoteMessage remoteMessage){
		String pattern = "";
		// get returns null when there is no "pattern" key, and that case is handled below.
		if (remoteMessage.getData().size() > 0) {
			DebugManager.printLog(TAG, "Message data payload: " + remoteMessage.getData());

			pattern  = remoteMessage.getData().get(NOTIFICATION_PATTERN);
		}

		// A notification block takes priority over the data pattern; its body may itself be null.
		if (remoteMessage.getNotification() != null) {
			DebugManager.printLog(TAG, "Message Notification is not null : " + remoteMessage.getNotification());
			DebugManager.printLog(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

			return remoteMessage.getNotification().getBody();
		}

		if(pattern == null || pattern.isEmpty()){
			return "";
		}

		// build text
		String content = "";
		try {
			// Example: {"loc-args":["Hello"," ","world"]} gives "Hello world". Invalid JSON or a
			// missing "loc-args" throws, and the method returns "" because content is assigned
			// only after the loop.
			JSONObject patternObject = new JSONObject(pattern);
			StringBuilder builder = new StringBuilder();
			JSONArray argsArray = patternObject.getJSONArray(LOCALE_ARGS);
			for (int i = 0; i < argsArray.length(); i++) {
				builder.append(argsArray.getString(i));
			}

			content = builder.toString();
		} catch (JSONException e){
			e.printStackTrace();
		}

		return content;
	}
}
