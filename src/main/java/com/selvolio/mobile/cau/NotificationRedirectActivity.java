/*
 * Opens a Cordova page chosen by the launching intent and exposes the stored notices to its
 * JavaScript. onCreate reads the "sendRedirectPage" extra, keeps it only if a file of that name
 * sits directly in the www assets, and otherwise loads index.html. It then registers a JavaScript
 * object named "notice" whose methods read the jw_notice table filled by InteractService and
 * return JavaScript literals built with quote. The "notificationId" extra serves as the default
 * notice id for detail lookups, and the back key hands the same intent on to Urp4mobileActivity.
 */
package com.selvolio.mobile.cau;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import java.io.IOException;

import org.apache.cordova.DroidGap;
import org.json.JSONObject;

public class NotificationRedirectActivity extends DroidGap{
    private Handler handle = new Handler();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String redirectPage = intent.getStringExtra("sendRedirectPage");
        
        // A missing extra leaves redirectPage null, which equals no file name and so becomes
        // index.html; a nested path such as "sub/a.html" never matches the top-level listing and
        // is replaced too. If listing throws, the name is used unchecked.
        try {
            String[] fileNames = getAssets().list("www");
            boolean fileExist = false;
            for(String fileName: fileNames){
                if(fileName.equals(redirectPage)){
                    fileExist = true;
                    break;
                }
            }
            if(! fileExist){
                Log.e("redirectPage", "page not found");
                redirectPage = "index.html";
            }
        } catch (IOException e1) {
            Log.e("redirectPage", "open www error");
            e1.printStackTrace();
        }
        Log.i("sendRedirectPage", String.valueOf(intent.getStringExtra("sendRedirectPage")));
        super.onCreate(savedInstanceState);
        super.loadUrl("file:///android_asset/www/"+redirectPage);
        // Falls back to 10000000 when the extra is absent; getNoticeDetail uses this id when the
        // page passes no id.
        final int id = getIntent().getIntExtra("notificationId", 10000000);
        Log.i("id", String.valueOf(id));
        /**
         * 定义JAVASCRIPT可以用的方法
         */
        appView.addJavascriptInterface(new Object() {
            // Returns every row's _id, title and isread as an array literal; with single-quoted
            // keys and strings it is a JavaScript literal rather than strict JSON.
            public String getNoticeList() {
                SQLiteDatabase db = openOrCreateDatabase("jw_mobile.db", MODE_PRIVATE, null);
                StringBuffer noticeListJSON = new StringBuffer("[");
                String sql;
                Cursor cursor = null;
                try {
                    sql = "select * from jw_notice";
                    cursor = db.rawQuery(sql, null);
                    String _id;
                    String title;
                    String isread;
                    Log.i("notice count", String.valueOf(cursor.getCount()));
                    while (cursor.moveToNext()) {
                        _id = cursor.getString(cursor.getColumnIndex("_id"));
                        title = cursor.getString(cursor.getColumnIndex("title"));
                        isread = cursor.getString(cursor.getColumnIndex("isread"));

                        noticeListJSON.append("{");
                        noticeListJSON.append("'_id':");
                        noticeListJSON.append(quote(_id));
                        noticeListJSON.append(",");
                        noticeListJSON.append("'title':");
                        noticeListJSON.append(quote(title));
                        noticeListJSON.append(",");
                        noticeListJSON.append("'isread':");
                        noticeListJSON.append(quote(isread));
                        // isLast decides the separator, so two rows give "[{...},{...}]" and an
                        // empty table gives "[]". If the query throws, the closing bracket is
                        // never appended and the page receives something like "[".
                        if (cursor.isLast()) {
                            noticeListJSON.append("}");
                        } else {
                            noticeListJSON.append("},");
                        }
                    }
                    noticeListJSON.append("]");
                } catch (Exception e) {
                    Log.e("notice count", "error");
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    db.close();
                }

                return noticeListJSON.toString();
            }
            
            // Looks up one notice and returns it as a single object literal, or an empty string
            // when no row matches or the query fails.
            public String getNoticeDetail(String _id) {
                SQLiteDatabase db = openOrCreateDatabase("jw_mobile.db", MODE_PRIVATE, null);
                StringBuffer noticeListJSON = new StringBuffer();
                String sql;
                Cursor cursor = null;
                try {
                    // Both null and "" fall back to the id from the launching intent.
                    if(_id == null || "".equals(_id)){
                        _id = String.valueOf(id);
                    }
                    
                    sql = "select * from jw_notice where _id=? ";
                    cursor = db.rawQuery(sql, new String[]{_id});
                    String title;
                    String subtitle;
                    String ticker;
                    String content;
                    String release_by;
                    String release_time;
                    String effective_fromtime;
                    String effective_endtime;
                    String accept_time;
                    
                    // insertNotice only adds a row when no row has that _id, so this loop writes
                    // at most one object.
                    while (cursor.moveToNext()) {
                        _id = cursor.getString(cursor.getColumnIndex("_id"));
                        title = cursor.getString(cursor.getColumnIndex("title"));
                        // subtitle repeats the title and ticker is always empty, because the table
                        // stores neither.
                        subtitle = title;
                        ticker = "";
                        content = cursor.getString(cursor.getColumnIndex("content"));
                        release_by = cursor.getString(cursor.getColumnIndex("release_by"));
                        release_time = cursor.getString(cursor.getColumnIndex("release_time"));
                        effective_fromtime = cursor.getString(cursor.getColumnIndex("effective_fromtime"));
                        effective_endtime = cursor.getString(cursor.getColumnIndex("effective_endtime"));
                        accept_time = cursor.getString(cursor.getColumnIndex("accept_time"));

                        noticeListJSON.append("{");
                        noticeListJSON.append("'_id':");
                        noticeListJSON.append(quote(_id));
                        noticeListJSON.append(",");
                        noticeListJSON.append("'title':");
                        noticeListJSON.append(quote(title));
                        noticeListJSON.append(",");
                        noticeListJSON.append("'subtitle':");
                        noticeListJSON.append(quote(subtitle));
                        noticeListJSON.append(",");
                        noticeListJSON.append("'ticker':");
                        noticeListJSON.append(quote(ticker));
                        noticeListJSON.append(",");
                        noticeListJSON.append("'content':");
                        noticeListJSON.append(quote(content));
                        noticeListJSON.append(",");
                        noticeListJSON.append("'release_by':");
                        noticeListJSON.append(quote(release_by));
                        noticeListJSON.append(",");
                        noticeListJSON.append("'release_time':");
                        noticeListJSON.append(quote(release_time));
                        noticeListJSON.append(",");
                        noticeListJSON.append("'effective_fromtime':");
                        noticeListJSON.append(quote(effective_fromtime));
                        noticeListJSON.append(",");
                        noticeListJSON.append("'effective_endtime':");
                        noticeListJSON.append(quote(effective_endtime));
                        noticeListJSON.append(",");
                        noticeListJSON.append("'accept_time':");
                        noticeListJSON.append(quote(accept_time));
                        noticeListJSON.append("}");
                    }
                } catch (Exception e) {
                    Log.e("notice count", "error");
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    db.close();
                }

                return noticeListJSON.toString();
            }

            @SuppressWarnings("unused")
            public void getResponse() {
                handle.post(new Runnable() {
                    public void run() {
                        appView.loadUrl("javascript:showResponse()");
                    }
                });
            }

        }, "notice");
    }
    
    /**
     * 将值写成JavaScript单引号字符串，转义其中的引号、反斜杠和换行
     */
    private static String quote(String value) {
        // JSONObject.quote escapes and wraps in double quotes; the outer quotes are cut off,
        // single quotes escaped, and single quotes added. For It's "x" the result is 'It\'s
        // \"x\"'. A null value becomes the text 'null' through String.valueOf.
        String json = JSONObject.quote(String.valueOf(value));
        return "'" + json.substring(1, json.length() - 1).replace("'", "\\'") + "'";
    }

    /**
     * 按下返回
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back event of a press navigates; held-key repeats are ignored.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            gotoIndex();
        }

        // Every key returns false without calling super, so DroidGap's own key handling never runs
        // here.
        return false;
    }
    
    /**
     * Reuses the incoming intent with all its extras, retargets it to Urp4mobileActivity, and
     * finishes this activity so it is not left behind it.
     */
    protected void gotoIndex(){
        Intent intent = getIntent();
        intent.setClass(getApplicationContext(), Urp4mobileActivity.class);
        startActivity(intent);
        getActivity().finish();
    }
    
}
