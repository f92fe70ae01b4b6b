/*
 * Checks the notification scheduler through Robolectric's alarm and notification shadows: each
 * schedule form sets one wake-up alarm keyed by its id, a due alarm posts a notification that
 * opens the game, and cancel removes only that id's alarm and notification. Alarms are found by
 * the id stored in their saved intent, and after firing one the main looper must idle before the
 * posted notification can be read.
 */
package com.mivazo.screw.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.mivazo.screw.R;
import com.mivazo.screw.Screw;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private Screw activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(Screw.class).setup().get();
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = activity.getSystemService(NotificationManager.class);
    }

    /**
     * Returns the single scheduled alarm whose intent carries this id under EXTRA_CODE, or null; a
     * second match fails the test, so rescheduling an id must not leave its old alarm behind.
     */
    private ScheduledAlarm alarmFor(int id) {
        ScheduledAlarm found = null;
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // An alarm with no id extra reads as -1, which no test uses as an id.
            if (intentOf(alarm).getIntExtra(Notification.EXTRA_CODE, -1) == id) {
                assertNull("one alarm per id", found);
                found = alarm;
            }
        }
        return found;
    }

    private static Intent intentOf(ScheduledAlarm alarm) {
        // The alarm's PendingIntent is opened through its shadow to get the intent it will
        // deliver.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private android.app.Notification fire(int id) {
        alarms.fireAlarm(alarmFor(id));
        // Idling runs the delivered broadcast's work before the notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The posted notification is looked up by the same id that was passed to schedule.
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void eachScheduleFormSetsOneWakeUpAlarmWithItsExtras() {
        // The clock stays still until the looper is advanced, so a 60-second delay must land at
        // exactly now + 60000 ms.
        long now = SystemClock.elapsedRealtime();
        Notification.schedule(1, 60, "Title", "Text");
        Notification.schedule(2, 60, "Title", "Text", "app_icon");
        Notification.schedule(3, 60, "Title", "Text", "app_icon", "app_icon");
        Notification.schedule(4, 60, "Title", "Text", 7);
        Notification.schedule(5, 60, "Title", "Text", 7, 8);
        assertEquals(5, alarms.getScheduledAlarms().size());
        // The forms without an icon, and the "app_icon" string forms, all give
        // R.drawable.app_icon; the int forms pass 7 through unchanged.
        int[] icons = {R.drawable.app_icon, R.drawable.app_icon, R.drawable.app_icon, 7, 7};
        for (int id = 1; id <= 5; id++) {
            ScheduledAlarm alarm = alarmFor(id);
            assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
            assertEquals(now + 60000L, alarm.getTriggerAtMs());
            assertTrue(shadowOf(alarm.operation).isImmutable());
            Intent intent = intentOf(alarm);
            assertEquals("Title", intent.getStringExtra(Notification.EXTRA_TITLE));
            assertEquals("Text", intent.getStringExtra(Notification.EXTRA_MESSAGE));
            assertEquals(icons[id - 1], intent.getIntExtra(Notification.EXTRA_ICON, -1));
        }
        assertEquals(R.drawable.app_icon, intentOf(alarmFor(3)).getIntExtra(Notification.EXTRA_LARGE_ICON, -1));
        assertEquals(8, intentOf(alarmFor(5)).getIntExtra(Notification.EXTRA_LARGE_ICON, -1));
        // The form with a single int icon sets no large-icon extra at all.
        assertFalse(intentOf(alarmFor(4)).hasExtra(Notification.EXTRA_LARGE_ICON));
    }

    @Test
    public void sameIdReplacesItsAlarmAndAnotherIdAddsOne() {
        long now = SystemClock.elapsedRealtime();
        Notification.schedule(1, 10, "First", "Text");
        // Rescheduling id 1 replaces its alarm: two alarms remain, and id 1 keeps the second
        // call's delay (20 s gives now + 20000) and title.
        Notification.schedule(1, 20, "Second", "Text");
        Notification.schedule(2, 30, "Other", "Text");
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(now + 20000L, alarmFor(1).getTriggerAtMs());
        assertEquals("Second", intentOf(alarmFor(1)).getStringExtra(Notification.EXTRA_TITLE));
    }

    @Test
    public void dueAlarmPostsTheNotificationThatOpensTheGame() {
        // This form names both icons, so the posted notification must carry a large icon.
        Notification.schedule(9, 5, "Title", "Text", "app_icon", "app_icon");
        android.app.Notification posted = fire(9);
        assertNotNull(posted);
        assertEquals("Title", posted.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Text", posted.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertEquals("Text", posted.extras.getString(NotificationCompat.EXTRA_BIG_TEXT));
        assertEquals("Title", posted.tickerText.toString());
        assertEquals(R.drawable.app_icon, posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
        // Tapping the notification must open the Screw activity, through an immutable
        // PendingIntent.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Screw.class.getName(), tap.getComponent().getClassName());
        assertTrue(shadowOf(posted.contentIntent).isImmutable());
        assertEquals(Notification.CHANNEL_ID, posted.getChannelId());
        assertNotNull(notifications.getNotificationChannel(Notification.CHANNEL_ID));
        // The wake lock is expected to still be held once the notification has been posted.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void cancelRemovesThatIdsAlarmAndNotificationOnly() {
        Notification.schedule(1, 5, "Title", "Text");
        Notification.schedule(2, 5, "Title", "Text");
        // Firing id 1 posts its notification, and scheduling it again sets a new alarm, so cancel
        // has to clear both while id 2's alarm stays.
        assertNotNull(fire(1));
        Notification.schedule(1, 5, "Again", "Text");
        Notification.cancel(1);
        assertNull(alarmFor(1));
        assertNull(shadowOf(notifications).getNotification(1));
        assertNotNull(alarmFor(2));
    }
}
