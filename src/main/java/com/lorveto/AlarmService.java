/*
 * Wraps AlarmManager to schedule, or cancel, a single wakeup broadcast to AlarmReceiver whose
 * action is the package name. startAlarm picks the delay from the current hour, and stopAlarm
 * cancels only a sender that this instance's startAlarm created.
 */
package com.lorveto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.Calendar;

public class AlarmService {
    public Context context;
    public PendingIntent mAlarmSender;
    public AlarmManager am;

    public AlarmService(Context context) {
        this.context = context;
    }

    public void startAlarm() {

        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, 10);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(context.getPackageName());
        // The same component, action and request code give back the same PendingIntent, so
        // scheduling again replaces an earlier alarm rather than adding one.
        mAlarmSender = PendingIntent.getBroadcast(context, 0, intent, 0);
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The hour is read 10 seconds ahead, so 09:59:55 already counts as 10. From 08:00 the 34 h
        // delay lands at 18:00 the next day, and from 21:00 the 14 h delay lands at 11:00 the next
        // day.
        int hour = c.get(Calendar.HOUR_OF_DAY);

        int alarmHourFromNow;

        // Delay until the next notification depends on the current hour of day
        if (hour < 10) {
            alarmHourFromNow = 34;
        } else if (hour < 20) {
            alarmHourFromNow = 24;
        } else {
            alarmHourFromNow = 14;
        }
        long millisecToFireNotification = SystemClock.elapsedRealtime() + alarmHourFromNow * 60 * 60 * 1000;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Plain set may be deferred and batched from KitKat on. Elapsed-realtime keeps
            // counting while the device sleeps, and the WAKEUP type wakes it.
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, millisecToFireNotification, mAlarmSender);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, millisecToFireNotification, mAlarmSender);
        }
    }

    public void stopAlarm() {

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mAlarmSender != null) {
            am.cancel(mAlarmSender);
        }
        mAlarmSender = null;
        am = null;
    }
}
