package com.dorrebex.hawthorncallit.network;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorrebex.hawthorncallit.HomeActivity;
import com.dorrebex.hawthorncallit.R;

import java.util.Date;

/**
 * Schedules the game alarms and, when one goes off, posts its message as a notification that
 * opens the app. Each alarm gets the next request code, and the count is kept so that
 * cancelAllAlarms can cancel every alarm set before, even from an earlier run of the app.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String EXTRA_MESSAGE = "message";
    private static final String PREFERENCES_FILE_NAME = "com.hawks.callit.alarms";
    private static final String PREFERENCE_ALARM_COUNT = "PREFERENCE_ALARM_COUNT";
    private static final String CHANNEL_ID = "callit";

    public void setAlarm(Context context, Date date, String message) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        int requestCode = preferences.getInt(PREFERENCE_ALARM_COUNT, 0);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);

        preferences.edit().putInt(PREFERENCE_ALARM_COUNT, requestCode + 1).commit();
    }

    public static void cancelAllAlarms(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int count = preferences.getInt(PREFERENCE_ALARM_COUNT, 0);
        for (int requestCode = 0; requestCode < count; requestCode++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                    new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
        preferences.edit().putInt(PREFERENCE_ALARM_COUNT, 0).commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra(EXTRA_MESSAGE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

        PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_how_it_works)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(message.hashCode(), notification);
    }
}
