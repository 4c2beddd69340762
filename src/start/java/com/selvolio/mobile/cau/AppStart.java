/*
 * Robolectric records service starts and alarms without running them, so a polling loop plays the
 * device. Each pass idles the main looper, creates the recorded services, fires alarms due by the
 * real clock, idles again and reads the notification list. Settings reach the app only as
 * jw_mobile.db rows, and these are written before the activity is built so that startup already
 * sees them.
 */
package com.selvolio.mobile.cau;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.cordova.DroidGap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric as Android would: mvn test -Dtest=AppStart [-Dseconds=N]
 * [-DautoGrabData=1 -DdefaultUsername=U -DdefaultPassword=P]. The settings go into jw_param
 * first, as the pages would store them; then the launcher activity starts, the main looper runs
 * for the given seconds, each service the app starts is created, alarms that fall due are
 * delivered and each notification posted is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Property names copied into jw_param when set; an unset property is skipped, not stored as
     * null.
     */
    private static final String[] SETTINGS = {"autoGrabData", "defaultUsername", "defaultPassword"};

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        for (String key : SETTINGS) {
            if (System.getProperty(key) != null) {
                storeParam(app, key, System.getProperty(key));
            }
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolves the launcher from the manifest; the DroidGap cast below fails unless it is a
        // Cordova activity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        System.out.println("Page loaded: " + shadowOf(((DroidGap) activity).appView).getLastLoadedUrl());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> printed = new ArrayList<>();
        // -Dseconds sets the run time and defaults to 5; -Dseconds=30 ends the loop after 30000 ms
        // of wall clock.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 5) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every start recorded since the last pass; startCommand(0, 1) passes no flags
            // and start id 1.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, started).create().startCommand(0, 1);
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Compared with the real clock, so an alarm set one minute ahead fires on the
                // first pass after that minute.
                if (alarm.getTriggerAtMs() <= new Date().getTime()) {
                    alarms.fireAlarm(alarm);
                }
            }
            // Fired alarms queue broadcasts on the main looper, and this idle runs the receivers
            // so their notifications exist before the list is read.
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                // Each notification is printed once, even though the list is reread on every pass.
                if (!printed.contains(n)) {
                    printed.add(n);
                    System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            Thread.sleep(200);
        }
    }

    /** Stores a jw_param value as the app's pages do. */
    static void storeParam(Context context, String key, String value) {
        // Creates the table if the app has not done so yet. INSERT OR REPLACE overwrites an
        // earlier value stored under the same key.
        SQLiteDatabase db = context.openOrCreateDatabase("jw_mobile.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE if not exists jw_param (_id VARCHAR PRIMARY KEY, param_value VARCHAR, param_mode VARCHAR)");
        db.execSQL("INSERT OR REPLACE INTO jw_param VALUES (?, ?, ?)", new Object[] {key, value, "user"});
        db.close();
    }
}
