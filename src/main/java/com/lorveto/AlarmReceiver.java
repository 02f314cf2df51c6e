/*
 * Handles two broadcasts. After a reboot it sets the unlock alarm again. When that alarm fires, it
 * posts a notification that opens MainActivity, unlocks ringtones up to a stored counter, advances
 * the counter and schedules the next alarm. That alarm's action is the package name, as set by
 * AlarmService.startAlarm. The counter is kept in preferences under "Brojac" and carries over
 * between broadcasts, and the ringtone states changed here are the ones the list screen shows.
 * Once the counter passes the last ringtone index, every later broadcast returns at once, so the
 * chain of alarms ends.
 */
package com.lorveto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Index of the ringtone this alarm unlocks, reloaded from preferences at the start of each
     * onReceive.
     */
    int brojacNotifikacija;
    NotificationManager notificationManager;
    private final String CHANNEL_ONE_ID = "com.ringtonesold.one";
    @Override
    public void onReceive(Context context, Intent intent) {
        // With no stored "Brojac" the counter starts at FIRST_LOCKED_INDEX, so the first alarm
        // unlocks the first locked ringtone.
        brojacNotifikacija = UIApplication.prefs.getInt("Brojac",UIApplication.FIRST_LOCKED_INDEX);

        // Stops once indices 0..MELODIES_COUNT-1 are all unlocked. With MELODIES_COUNT 10, a
        // stored counter of 10 returns here with no notification and no new alarm.
        if (brojacNotifikacija>UIApplication.MELODIES_COUNT-1) return;

        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equalsIgnoreCase(context.getPackageName())) {

            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                if (brojacNotifikacija <= UIApplication.MELODIES_COUNT - 1) {
                    AlarmService alarm = new AlarmService(context);
                    alarm.stopAlarm();
                    // System alarms are cleared by a reboot, so a fresh one is set counting from
                    // now; the counter is not advanced on this path.
                    alarm.startAlarm();
                }
            } else if (intent.getAction().equalsIgnoreCase(context.getPackageName())) {

                Intent myIntent = new Intent(context, MainActivity.class);
                // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK
                // leaves MainActivity alone in that task.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    Icon icon = Icon.createWithResource(context, R.drawable.ic_launcher);

                    String actionText = context.getString(R.string.notif_title);
                    Notification.Action.Builder actionBuilder = new Notification.Action.Builder(icon, actionText, pendingIntent);
                    CharSequence name = context.getResources().getString(R.string.notification_channel_name);
                    // From Android O a notification must name a channel. Creating a channel whose
                    // id already exists does not add a second one.
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ONE_ID, name, NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(mChannel);

                    Notification.Builder builder = new Notification.Builder(context, CHANNEL_ONE_ID)
                            .setContentTitle(context.getString(R.string.notif_title))
                            .setContentText(context.getString(R.string.notif_text))
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .addAction(actionBuilder.build())
                            .setAutoCancel(true);

                    // Fixed id, so each alarm's notification replaces the previous one instead of
                    // stacking.
                    notificationManager.notify(1250, builder.build());
                } else {
                    NotificationCompat.Builder  builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(context.getString(R.string.notif_title))
                            .setContentText(context.getString(R.string.notif_text))
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setContentIntent(pendingIntent)
                            .addAction(R.drawable.ic_launcher, context.getString(R.string.notif_icon_text), pendingIntent);

                    notificationManager.notify(1250, builder.build());
                }



                // Unlock every ringtone up to the current counter
                if (UIApplication.listOfRingtones != null && UIApplication.listOfRingtones.size() > 0 && UIApplication.listOfRingtones.size() <= UIApplication.MELODIES_COUNT) {
                    // Counter n unlocks indices 0..n, so counter 3 unlocks the first four items;
                    // the list must hold at least n+1 entries.
                    for (int i = 0; i < brojacNotifikacija+1; i++) {
                        UIApplication.listOfRingtones.get(i).state = RingtoneItem.State.UNLOCKED;
                    }
                    if(MainActivity.customAdapter != null) {
                        MainActivity.customAdapter.notifyDataSetChanged();
                    }
                }
                AlarmService alarm = new AlarmService(context);
                // After unlocking index n the next alarm targets n+1. When n was the last index no
                // alarm is set, but the incremented value is still stored, so the next broadcast
                // returns early.
                brojacNotifikacija++;
                if (brojacNotifikacija <= UIApplication.MELODIES_COUNT - 1) {
                    alarm.stopAlarm();
                    alarm.startAlarm();
                }
                UIApplication.editor.putInt("Brojac",brojacNotifikacija);
                UIApplication.editor.commit();
                UIApplication.editor.apply();
            }
        }
    }
}
