/*
 * Posts a notification each time this receiver gets a broadcast, showing the broadcast's "message"
 * extra and carrying its "userinfo" extra to NativeActivity when tapped. The tap intent is marked
 * with NotificationService.REQ_CODE so that NativeActivity can recognise it as a local
 * notification. On API 26+ the notification uses the push channel shared with remote messages.
 * Older versions set sound, light and vibration on the notification itself.
 */
package jp.elbeza.mylittledoll;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class LocalNotificationReceiver extends BroadcastReceiver{

	private static final String TAG = LocalNotificationReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent){
		
		//pending intent
		Intent mainIntent = new Intent(context, NativeActivity.class);
		
		// REORDER_TO_FRONT brings a running NativeActivity forward instead of starting a second
		// one, so the tap reaches its onNewIntent.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// NotificationService.REQ_CODE is the marker NativeActivity.handleLocalNotificationTouching
		// checks to route the tap to DeviceService.pushedNotification.
		mainIntent.putExtra("push.reqcode", NotificationService.REQ_CODE);
		mainIntent.putExtra("userinfo", intent.getStringExtra("userinfo"));

		PendingIntent mainPushIntent;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
			// API 31+ rejects a PendingIntent without a mutability flag. FLAG_UPDATE_CURRENT swaps
			// in the newest "userinfo" extra, since the same request code reuses the same
			// PendingIntent.
			mainPushIntent = PendingIntent.getActivity(context, NotificationService.REQ_CODE, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}else{
			// Before API 31 no mutability flag is required, and the PendingIntent is mutable by
			// default.
			mainPushIntent = PendingIntent.getActivity(context, NotificationService.REQ_CODE, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		Resources resources = context.getResources();

		String message = intent.getStringExtra("message");

		// Decoded again on every broadcast for use as the large icon.
		Bitmap bmLageIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

		//build notification
		Notification notification;
		// From API 26 the channel's settings govern sound, light and vibration, so this branch
		// sets none of them.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			notification = new Notification.Builder(context, MyLittleDollGcmListenerService.CHANNEL_PUSH_ID)
					.setTicker(message)
					.setSmallIcon(R.drawable.noti_icon)
					.setContentTitle(resources.getString(R.string.notification_title))
					.setContentText(message)
					.setContentIntent(mainPushIntent)
					.setLargeIcon(bmLageIcon)
					.setAutoCancel(true)
					.build();
		}else {
			notification = new Notification.Builder(context)
					.setTicker(message)
					.setSmallIcon(R.drawable.noti_icon)
					.setLargeIcon(bmLageIcon)
					.setContentText(message)
					.setContentTitle(resources.getString(R.string.notification_title))
					.setContentIntent(mainPushIntent)
					.setAutoCancel(true)
					.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound1))
					.setLights(0x780E45, 1000, 500)
					.setDefaults(Notification.DEFAULT_VIBRATE)
					.build();
		}

		Log.v(TAG, "LocalNotificationReceiver published notification");
       
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
 
		// MyLittleDollGcmListenerService posts with the same ID 0, so a local and a remote
		// notification replace each other rather than stacking.
		notificationManager.notify(0, notification);
	}
}
