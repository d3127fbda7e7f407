package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.util.Utils;

import java.util.Calendar;

/**
 * Shows a local notification when its alarm (PushImpl.setLocalNotification) goes off, unless its
 * id is switched off, the player refused push, or the hour lies in PushImpl's ignore hours.
 */
public class LocalPushService extends Service {
	private static final String TAG = "ZalvovanS.Push";
	static final String CHANNEL_ID = "ZalvovanS.Push";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = intent.getExtras();
		show(this, extras.getString("message"), extras.getInt("notificationId"), extras);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Shows the message under its notification id; the extras go with it and with the app's launch. */
	static void show(Context context, String message, int notificationId, Bundle extras) {
		if (!PushImpl.isCanUseLocalNotification(context, notificationId) || !PushImpl.isCanUseNotification(context) || isIgnoreHour()) {
			Log.d(TAG, "local notification " + notificationId + " not shown: switched off or in the ignore hours");
			return;
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		// a named sound is the app's raw resource of that name; on Android 8+ its channel plays it
		String sound = extras.getString("soundFileName");
		Uri soundUri = TextUtils.isEmpty(sound) ? null : Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = soundUri == null ? CHANNEL_ID : CHANNEL_ID + "." + sound;
			NotificationChannel channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT);
			if (soundUri != null) {
				channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			}
			manager.createNotificationChannel(channel);
			builder = new Notification.Builder(context, channelId);
		} else {
			builder = new Notification.Builder(context).setSound(soundUri);
		}
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			launch.putExtras(extras);
			int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
			builder.setContentIntent(PendingIntent.getActivity(context, notificationId, launch, PendingIntent.FLAG_UPDATE_CURRENT | immutable));
		}
		builder.setSmallIcon(Utils.getResourceId(context, "drawable", "push_icon"))
				.setContentTitle(appName)
				.setContentText(message)
				.setExtras(extras)
				.setAutoCancel(true);
		manager.notify(notificationId, builder.build());
	}

	/** Whether now lies in [start, end) of the ignore hours, over midnight when start is after end. */
	private static boolean isIgnoreHour() {
		// without an activity PushImpl has not run in this process, so no ignore hours are set
		if (ActivityManager.getInstance().getActivity() == null) {
			return false;
		}
		int start = PushImpl.getInstance().getIgnoreStartHour();
		int end = PushImpl.getInstance().getIgnoreEndHour();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return start < end ? start <= hour && hour < end : start > end && (hour >= start || hour < end);
	}
}
