/*
 * Turns an alarm broadcast into a posted notification. It reads the id and texts that AlarmHelper
 * put in the intent and builds a tap action that opens NotificationRedirectActivity with the same
 * id and redirect page. It posts under that id, so a later alarm with the same id replaces the
 * notification already shown.
 */
package com.selvolio.mobile.cau.plugin.localNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvolio.mobile.cau.NotificationRedirectActivity;
import com.selvolio.mobile.cau.R;

/**
 * 闹钟到时发出通知，点击通知打开NotificationRedirectActivity
 */
public class AlarmReceiver extends BroadcastReceiver {
    public static final String TITLE = "title";
    public static final String SUBTITLE = "subtitle";
    public static final String TICKER = "ticker";
    public static final String NOTIFICATION_ID = "notificationId";
    public static final String REDIRECT_PAGE = "sendRedirectPage";
    private static final String CHANNEL = "notice";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id falls back to 0, which then serves as both the notification id and the
        // request code.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        // A PendingIntent activity starts outside any existing activity, hence the new-task flag.
        // Keying it by id keeps taps on different notices apart.
        Intent open = new Intent(context, NotificationRedirectActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(NOTIFICATION_ID, id)
                .putExtra(REDIRECT_PAGE, intent.getStringExtra(REDIRECT_PAGE));
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registering the channel on every alarm does no harm, because creating a channel that
        // already exists under the same id adds no second one.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.app)
                .setContentTitle(intent.getStringExtra(TITLE))
                .setContentText(intent.getStringExtra(SUBTITLE))
                .setTicker(intent.getStringExtra(TICKER))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        nm.notify(id, notification);
    }
}
