/*
 * Schedules and cancels delayed local notifications for the Unity game, and builds the
 * notification when the alarm fires. Each schedule overload resolves its icons and then calls one
 * of the two int-icon versions. Those versions pack the title, message, id and icons as extras
 * into a broadcast intent for AlarmReceiver and hand it to AlarmManager.
 * getPersistentNotificationIntent gives every id the same intent identity each time, so cancel can
 * rebuild the PendingIntent and match the scheduled alarm. DoNotify reads those extras back from a
 * delivered intent and posts the notification under the same id.
 */
package com.mivazo.screw.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

public class Notification {

	public static final String EXTRA_CODE = "com.mivazo.screw.notification.EXTRA_CODE";
	public static final String EXTRA_MESSAGE = "com.mivazo.screw.notification.EXTRA_MESSAGE";
	public static final String EXTRA_TITLE = "com.mivazo.screw.notification.EXTRA_TITLE";
	public static final String EXTRA_ICON = "com.mivazo.screw.notification.EXTRA_ICON";
	public static final String EXTRA_LARGE_ICON = "com.mivazo.screw.notification.EXTRA_LARGE_ICON";

	public static final String INTENT_ACTION = "com.mivazo.screw.notification.SHOW_NOTIFICATION";
	public static final String INTENT_CATEGORY = "com.mivazo.screw.notification.DEFAULT";

	public static final String CHANNEL_ID = "com.mivazo.screw.notification.CHANNEL";
	public static final String CHANNEL_NAME = "Notifications";

	/**
	 * Uses the app's own launcher icon, appInfo.icon, as the small icon. If the package lookup
	 * fails, nothing is scheduled and the error is only printed.
	 */
	public static void schedule(int id, int seconds, String title, String message){
		Activity activity = UnityPlayer.currentActivity;
		final String packageName = activity.getPackageName();
		PackageManager pm = activity.getPackageManager();

		try {
			// Get application info
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

			// Get application resources
			pm.getResourcesForApplication(appInfo);
			schedule(id, seconds, title, message, appInfo.icon);

		} catch (PackageManager.NameNotFoundException nameException) {
			nameException.printStackTrace();
		}
	}

	public static void schedule(int id, int seconds, String title, String message, String smallIconName){
		Activity activity = UnityPlayer.currentActivity;
		// getIdentifier returns 0 when no drawable has that name, and that 0 is passed on
		// unchanged as the icon id.
		int smallIconId = activity.getResources().getIdentifier(smallIconName, "drawable", activity.getPackageName());
		schedule(id, seconds, title, message, smallIconId);
	}

	public static void schedule(int id, int seconds, String title, String message, String smallIconName, String largeIconName){
		Activity activity = UnityPlayer.currentActivity;
		int smallIconId = activity.getResources().getIdentifier(smallIconName, "drawable", activity.getPackageName());
		int largeIconId = activity.getResources().getIdentifier(largeIconName, "drawable", activity.getPackageName());
		schedule(id, seconds, title, message, smallIconId, largeIconId);
	}

	/**
	 * No large-icon extra is set here, so DoNotify reads 0 for it, which is the Bundle default for
	 * a missing int key.
	 */
	public static void schedule(int id, int seconds, String title, String message, int smallIcon){
		Intent notificationIntent = getPersistentNotificationIntent(id);
		notificationIntent.putExtra(EXTRA_TITLE, title);
		notificationIntent.putExtra(EXTRA_MESSAGE, message);
		notificationIntent.putExtra(EXTRA_CODE, id);
		notificationIntent.putExtra(EXTRA_ICON, smallIcon);

		Activity activity = UnityPlayer.currentActivity;
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The request code id and the intent's action, data URI, component and category identify
		// this PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one with the
		// same identity, and set() with an equal PendingIntent replaces the earlier alarm, so
		// scheduling an id again moves and rewrites it. Android 12 and newer require each
		// PendingIntent to state FLAG_IMMUTABLE or FLAG_MUTABLE.
		PendingIntent pIntent = PendingIntent.getBroadcast(activity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Time is counted since boot, including sleep, and the WAKEUP type wakes the device when
		// the alarm fires. The 1000L makes the product a long: seconds = 30 gives now + 30000 ms,
		// while values past 2147483 seconds would overflow in int arithmetic.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds*1000L, pIntent);
	}

	public static void schedule(int id, int seconds, String title, String message, int smallIcon, int largeIcon){
		Intent notificationIntent = getPersistentNotificationIntent(id);
		notificationIntent.putExtra(EXTRA_TITLE, title);
		notificationIntent.putExtra(EXTRA_MESSAGE, message);
		notificationIntent.putExtra(EXTRA_CODE, id);
		notificationIntent.putExtra(EXTRA_ICON, smallIcon);
		notificationIntent.putExtra(EXTRA_LARGE_ICON, largeIcon);

		Activity activity = UnityPlayer.currentActivity;
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pIntent = PendingIntent.getBroadcast(activity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds*1000L, pIntent);
	}

	/**
	 * Rebuilds the same PendingIntent as schedule (same id and intent identity, since extras take
	 * no part in the match) so AlarmManager can drop a pending alarm. It then removes any
	 * notification already shown under that id.
	 */
	public static void cancel(int id){
		Activity activity = UnityPlayer.currentActivity;
		Intent notificationIntent = getPersistentNotificationIntent(id);
		PendingIntent pIntent = PendingIntent.getBroadcast(activity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pIntent);
		NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(id);
	}

	/**
	 * Expects the extras written by schedule: a missing string gives null text and a missing int
	 * gives 0. Tapping the notification opens the app's launcher activity, found by class name
	 * from the package's launch intent.
	 */
	public static void DoNotify(Context context, Intent intent) throws ClassNotFoundException {
		Bundle extras = intent.getExtras();
		Class launcherClass = Class.forName(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
		Intent main = new Intent(context, launcherClass);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, main, PendingIntent.FLAG_IMMUTABLE);

		// Android 8 and newer show a notification only in a channel; older versions skip this.
		NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(CHANNEL_NAME).build());
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
		nBuilder.setContentTitle(extras.getString(EXTRA_TITLE))
			.setContentText(extras.getString(EXTRA_MESSAGE))
			.setTicker(extras.getString(EXTRA_TITLE))
			.setSmallIcon(extras.getInt(EXTRA_ICON))
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), extras.getInt(EXTRA_LARGE_ICON)))
			.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString(EXTRA_MESSAGE)))
			.setContentIntent(pIntent);

		android.app.Notification notification = nBuilder.build();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under EXTRA_CODE means a later notification with the same id replaces this one,
		// and cancel(id) can remove it.
		notificationManager.notify(extras.getInt(EXTRA_CODE), notification);

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Turns the screen on and bright for about two seconds; acquiring with a timeout releases
		// the lock by itself.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "abc123");
		wl.acquire(2000);
	}

	/**
	 * Puts the id into the data URI, so the intent for each id differs under Intent.filterEquals,
	 * which ignores extras, as well as by request code.
	 */
	static Uri getNotificationUri(int id) {
		Uri.Builder builder = new Uri.Builder();
		return builder.scheme("screw")
				.path("notification")
				.query("code=" + id)
				.build();
	}
	/**
	 * Every caller that must match an alarm builds its intent here, so the action, URI, target
	 * class and category stay the same between schedule and cancel.
	 */
	static Intent getPersistentNotificationIntent(int id) {
		Activity activity = UnityPlayer.currentActivity;
		Intent alarmIntent = new Intent(INTENT_ACTION, getNotificationUri(id), activity, AlarmReceiver.class);
		alarmIntent.addCategory(INTENT_CATEGORY);
		return alarmIntent;
	}
}
