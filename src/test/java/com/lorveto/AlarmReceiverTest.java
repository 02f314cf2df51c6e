/*
 * Robolectric tests for the unlock chain. A fired alarm, or a broadcast whose action is the
 * package name, posts a notification, saves the counter one higher, unlocks the matching list row
 * and schedules the next alarm; this repeats until the last ringtone ends the chain. A boot
 * broadcast only reschedules, with a delay chosen by the local hour. The tests share the app's
 * static preferences and ringtone list, and they borrow MainActivityTest's start, row and idle
 * helpers.
 */
package com.lorveto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void sendUnlockBroadcast() {
        // This is an explicit intent whose action is the package name, the same action the
        // scheduled alarm carries in the boot test.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction(app.getPackageName()));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void alarmNotifiesUnlocksTheNextRingtoneSavesTheCounterAndReschedules() {
        MainActivity activity = MainActivityTest.start();
        // Position 12 holds the 11th ringtone (index 10), because an ad slot sits at position 2.
        // Alpha 0.5 marks it as locked.
        assertEquals(0.5f, MainActivityTest.row(activity, 12).getAlpha(), 0f);

        // The alarm that the first launch scheduled fires.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();

        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notif_title), notification.extras.getString(Notification.EXTRA_TITLE));
        // The counter moved from its default of 10 to 11.
        assertEquals(11, UIApplication.prefs.getInt("Brojac", 0));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Gives the main looper time to redraw the open list, so the row now shows unlocked and
        // the next one stays locked.
        MainActivityTest.idle(50);
        assertEquals(1f, MainActivityTest.row(activity, 12).getAlpha(), 0f);
        assertEquals(0.5f, MainActivityTest.row(activity, 13).getAlpha(), 0f);

        // The app starts again: the 11th ringtone stays unlocked.
        app.onCreate();
        MainActivity restarted = MainActivityTest.start();
        assertEquals(1f, MainActivityTest.row(restarted, 12).getAlpha(), 0f);
        assertEquals(0.5f, MainActivityTest.row(restarted, 13).getAlpha(), 0f);
    }

    @Test
    public void chainEndsAfterTheLastRingtone() {
        // A start of 19 leaves one step, which brings the counter to 20, equal to MELODIES_COUNT.
        UIApplication.editor.putInt("Brojac", UIApplication.MELODIES_COUNT - 1).commit();
        sendUnlockBroadcast();

        for (RingtoneItem ringtone : UIApplication.listOfRingtones) {
            assertEquals(RingtoneItem.State.UNLOCKED, ringtone.state);
        }
        assertEquals(UIApplication.MELODIES_COUNT, UIApplication.prefs.getInt("Brojac", 0));
        // At the final count no further alarm is scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // A broadcast past the end posts no new notification, so the count stays at one.
        sendUnlockBroadcast();
        assertEquals(1, notifications.getAllNotifications().size());
    }

    @Test
    public void bootReschedulesByTheHourOfDay() {
        TimeZone original = TimeZone.getDefault();
        try {
            // Each pair is a local hour and the delay in hours the receiver is expected to choose
            // at half past that hour.
            int[][] hourAndDelay = {{8, 34}, {15, 24}, {21, 14}};
            for (int[] expected : hourAndDelay) {
                // Moves the local clock to half past the wanted hour.
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // Wanted local minutes minus current UTC minutes, folded into -720..719. Worked
                // example: at 14:10 UTC with hour 8, 510 - 850 = -340; adding 720 gives 380,
                // floorMod 1440 keeps 380, and subtracting 720 gives -340 minutes.
                int offset = Math.floorMod(expected[0] * 60 + 30 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 720, 1440) - 720;
                // For -340 this gives -340 / 60 = -5 and |-340 % 60| = 40, so "GMT-05:40", and
                // 14:10 UTC reads as 08:30 local.
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:%02d", offset / 60, Math.abs(offset % 60))));

                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                shadowOf(getMainLooper()).idle();

                ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
                // The exact match needs the clock not to move between scheduling and this check;
                // the action check confirms the alarm targets the unlock broadcast.
                assertEquals(SystemClock.elapsedRealtime() + expected[1] * 3600000L, alarm.triggerAtTime);
                assertEquals(app.getPackageName(), shadowOf(alarm.operation).getSavedIntent().getAction());
            }
        } finally {
            // Restores the default zone so later tests in the same JVM see the original.
            TimeZone.setDefault(original);
        }
        assertTrue(notifications.getAllNotifications().isEmpty());
        // Boot neither notifies nor writes the counter, so the key stays absent.
        assertNull(UIApplication.prefs.getAll().get("Brojac"));
    }
}
