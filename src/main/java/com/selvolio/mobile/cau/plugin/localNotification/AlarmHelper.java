/*
 * Schedules a one-off or daily wake-up alarm which, when due, broadcasts to AlarmReceiver the
 * notification's title, subtitle, ticker, numeric id and redirect page, and the receiver then
 * posts the notification.
 */
package com.selvolio.mobile.cau.plugin.localNotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * 本地通知：在指定时间由AlarmReceiver发出通知
 */
public class AlarmHelper {

    private final Context context;

    public AlarmHelper(Context context) {
        this.context = context;
    }

    /**
     * The id string must parse as an int, or NumberFormatException is thrown before anything is
     * scheduled. The parsed id is both the PendingIntent request code and the notification id.
     * Scheduling id "7" a second time therefore updates the extras and replaces the earlier alarm
     * rather than adding another.
     */
    public boolean addAlarm(boolean repeatDaily, String title, String subtitle, String ticker,
            String notificationId, Calendar cal, String redirectPage, String content,
            String releaseBy, String releaseTime, String fromTime, String endTime, String acceptTime) {
        int id = Integer.parseInt(notificationId);
        Intent intent = new Intent(context, AlarmReceiver.class)
                .putExtra(AlarmReceiver.TITLE, title)
                .putExtra(AlarmReceiver.SUBTITLE, subtitle)
                .putExtra(AlarmReceiver.TICKER, ticker)
                .putExtra(AlarmReceiver.NOTIFICATION_ID, id)
                .putExtra(AlarmReceiver.REDIRECT_PAGE, redirectPage);
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (repeatDaily) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
        }
        return true;
    }
}
