/*
 * Runs one pass through the plug-in the way a Unity game would: a notification due in 30 seconds,
 * a dialog answered with its negative button, a tweet, and version and screen queries, then prints
 * every message logged under the "Unity" tag. Auto-scheduled alarms and idling the main looper let
 * due alarms and queued callbacks run inside the test.
 */
package com.mivazo.screw;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Looper;

import com.mivazo.screw.notification.Notification;
import com.mivazo.screw.twitter.Twitter;
import com.mivazo.screw.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Does the part of the Unity host, which is not rebuilt here: starts the game's activity as Android
 * does, then calls the plug-in as the game's scripts do and prints what comes back.
 * Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // Without auto-scheduling the alarm is only recorded, and advancing the looper would never
        // fire it.
        ShadowAlarmManager.setAutoSchedule(true);
        Screw activity = Robolectric.buildActivity(Screw.class).setup().get();

        Notification.schedule(1, 30, "Screw", "Your daily reward is ready");
        // Advancing exactly 30 seconds reaches the trigger time of the alarm set just above, so
        // notification 1 is posted before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        android.app.Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        System.out.println("notification 1 posted: " + posted.extras.getString(android.app.Notification.EXTRA_TITLE)
                + " / " + posted.extras.getString(android.app.Notification.EXTRA_TEXT));

        // The click queues the dialog's report to the game; the idle after it lets the report run,
        // so it shows up in the Unity log.
        Utils.showAlertDialog("Quit?", "Leave the game?", "Yes", "No", "");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // No sharing app is installed here, so the game is told tweet:2 and no share starts.
        Twitter.tweet("I scored 42", "shot.png");

        System.out.println("version: " + Utils.getAppVersionCode() + " (" + Utils.getAppVersionName() + ")");
        System.out.println("screen type: " + Utils.screenType());
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("to the game: " + message.msg);
        }
    }
}
