/*
 * Posts and cancels status-bar notifications that open an activity when tapped.
 */
package com.pelbevio.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 状态栏通知
 */
public class NotificationUtils {
	private static final String CHANNEL_ID = "chat";

	/**
	 * @param sound 是否响铃
	 * @param vibrate 是否振动
	 * @param flags 附加的 Notification 标志
	 */
	public static void doNotify(Intent intent, Context context, int iconRes, String ticker, String title,
			String text, boolean sound, boolean vibrate, int notifyId, int flags) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// notifyId doubles as the PendingIntent request code, so each id has its own
		// PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras on a repeat; FLAG_IMMUTABLE
		// is added from Android M on.
		int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			piFlags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pi = PendingIntent.getActivity(context, notifyId, intent, piFlags);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android O on a channel is required; creating one that already exists leaves its
			// importance unchanged.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Chat", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// Example: sound=true with vibrate=false gives DEFAULT_SOUND only, and with both false the
		// value is 0, a silent notification.
		int defaults = (sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0);
		builder.setSmallIcon(iconRes).setTicker(ticker).setContentTitle(title).setContentText(text)
				.setContentIntent(pi).setAutoCancel(true).setDefaults(defaults).setWhen(System.currentTimeMillis());
		Notification notification = builder.build();
		// The extra flags are OR-ed in after build, on top of the flags the builder set, such as
		// auto-cancel.
		notification.flags |= flags;
		nm.notify(notifyId, notification);
	}

	public static void clearNotify(Context context, int notifyId) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
	}
}
