/*
 * Polls a remote endpoint on a fixed schedule, stores each new notice in the local SQLite table
 * jw_notice and raises an alarm through AlarmHelper for every entry received. onCreate prepares
 * the alarm helper, calendar and database, then starts serviceThread, whose only job is to
 * schedule the repeating TimerTask on the shared Timer. Each tick fetches the message JSON, reads
 * the "xxList" array, and for every element takes its "id" object, passes it to insertNotice and
 * then to addAlarm. onDestroy cancels the Timer, which ends all future ticks.
 */
package com.selvolio.mobile.cau;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import com.selvolio.mobile.cau.plugin.localNotification.AlarmHelper;
import com.selvolio.mobile.cau.utils.RemoteDataUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class InteractService extends Service {
    /**
     * Assigned in onCreate before serviceThread starts, so the timer task never sees it before it
     * is set.
     */
    private AlarmHelper alarm = null;
    /**
     * Set once to the creation time in onCreate; the same instance is passed to every addAlarm
     * call.
     */
    Calendar cal = Calendar.getInstance();
    /**
     * Every tick runs on this Timer's own thread; once cancelled in onDestroy it cannot schedule
     * again.
     */
    private Timer timer = new Timer();
    private SQLiteDatabase db = null;

    Thread serviceThread = new Thread(new Runnable() {

        @Override
        public void run() {
            // The first tick runs 1000 ms after scheduling, then every periodSeconds times 1000
            // ms, so a resource value of "60" gives 60000 ms. The parseInt call sits outside the
            // task's try, so a non-numeric value throws on serviceThread and nothing is scheduled.
            timer.schedule(new TimerTask() {
                public void run() {
                    try {
                        String messages = RemoteDataUtils.getMyMessageData(getApplicationContext(), "/mobileXxfbckAction.do");
                        System.out.println(messages);
                        JSONObject msgJson = new JSONObject(messages);
                        // getJSONArray throws when "xxList" is absent; the catch below then skips
                        // this whole tick.
                        JSONArray msgArray = msgJson.getJSONArray("xxList");
                        if(null != msgArray && msgArray.length() >0 ){

                            JSONObject messageDetail = null;
                            // Both branches do the same work for each entry; a one-element array
                            // behaves like one pass of the loop. A missing key in any entry throws
                            // and abandons the remaining entries for this tick.
                            if(msgArray.length() == 1){
                                messageDetail = msgArray.getJSONObject(0).getJSONObject("id");
                                insertNotice(messageDetail);
                                alarm.addAlarm(false, "您有新的消息-移动教务", messageDetail.getString("title"), "", messageDetail.getString("tzid"), cal, "", messageDetail.getString("tznr"), messageDetail.getString("fbr"),messageDetail.getString("fbrq"),messageDetail.getString("ksrq"),messageDetail.getString("jzrq"), (new SimpleDateFormat("yyyy-MM-dd")).format(new Date()));

                            }else{
                                for(int i =0; i<msgArray.length(); i++){
                                    messageDetail = msgArray.getJSONObject(i).getJSONObject("id");
                                    insertNotice(messageDetail);
                                    alarm.addAlarm(false, "您有新的消息-移动教务", messageDetail.getString("title"), "", messageDetail.getString("tzid"), cal, "", messageDetail.getString("tznr"), messageDetail.getString("fbr"),messageDetail.getString("fbrq"),messageDetail.getString("ksrq"),messageDetail.getString("jzrq"), (new SimpleDateFormat("yyyy-MM-dd")).format(new Date()));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000, Integer.parseInt(getResources().getString(R.string.periodSeconds)) * 1000);
        }
    });

    @Override
    public void onCreate() {
        Log.i(this.getPackageName(), "service create......");
        alarm = new AlarmHelper(this.getApplicationContext());
        cal.setTime(new Date());
        db = getDatabase();
        // Started last, after alarm, cal and db are set.
        serviceThread.start();
        super.onCreate();
    }
    
    private SQLiteDatabase getDatabase() {
        // Reopening is needed because insertNotice closes the database at the end of every call.
        if (this.db == null || db.isOpen() == false) {
            db = this.openOrCreateDatabase("jw_mobile.db", MODE_PRIVATE, null);
        }
        return db;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only when started.
        Log.d(this.getClass().getName(), "onBind()...");
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(this.getClass().getName(), "bind.......");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Inserts the notice only when no row already has its tzid, inside a transaction that commits
     * only after a row is written.
     */
    private void insertNotice(JSONObject jsonObject) {
        // 先SELECT NOTICE，如果NOTICE不存在，就INSERT
        db = getDatabase();
        Cursor cursor = null;
        try {
            db.beginTransaction();
            String sql = "select count(*) as c from jw_notice where _id = ?";
            // count(*) always yields exactly one row, so the loop body runs once.
            cursor = db.rawQuery(sql, new String[] { jsonObject.getString("tzid") });
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) <= 0) {
                    Log.i("SQLite", "insert notice");
                    // The insert is positional, so the values must follow the table's column
                    // order; the columns read elsewhere are _id, title, content, release_by,
                    // release_time, effective_fromtime, effective_endtime, accept_time and isread,
                    // so today's date lands in accept_time and "0" in isread.
                    db.execSQL("INSERT INTO jw_notice VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[] {
                                jsonObject.getString("tzid"),
                                jsonObject.getString("title"),
                                jsonObject.getString("tznr"),
                                jsonObject.getString("fbr"),
                                jsonObject.getString("fbrq"),
                                jsonObject.getString("ksrq"),
                                jsonObject.getString("jzrq"),
                                (new SimpleDateFormat("yyyy-MM-dd")).format(new Date()), "0" });
                    // Reached only after an insert; when the notice exists or an exception is
                    // thrown, endTransaction finishes without committing.
                    db.setTransactionSuccessful();
                }
            }
        } catch (Exception e) {
            Log.i("SQLite", "error");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
            // Closing here is why getDatabase must reopen on the next call.
            db.close();
        }
    }
}
