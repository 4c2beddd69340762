/*
 * Tests what Urp4mobileActivity does on start and what its urp web interface returns. It also
 * holds two helpers the other tests share: call, which invokes a web view interface method by
 * reflection as page script would, and await, which idles the main looper until a condition holds
 * or ten seconds pass.
 */
package com.selvolio.mobile.cau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class Urp4mobileActivityTest {

    @Test
    public void startCreatesTablesAndDefaultsAndLoadsIndexWithoutService() {
        Urp4mobileActivity activity = Robolectric.buildActivity(Urp4mobileActivity.class).setup().get();

        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.appView).getLastLoadedUrl());
        SQLiteDatabase db = activity.openOrCreateDatabase("jw_mobile.db", 0, null);
        // Ordered by _id under SQLite's default binary collation, so the upper-case Xa, Ya and Za
        // sort before y1ySwitch.
        Cursor c = db.rawQuery("select _id, param_value from jw_param order by _id", null);
        StringBuilder params = new StringBuilder();
        while (c.moveToNext()) {
            params.append(c.getString(0)).append('=').append(c.getString(1)).append(' ');
        }
        c.close();
        // Each pair is followed by a space, hence the trailing space.
        assertEquals("Xa=12.8 Ya=12.8 Za=16 y1ySwitch=1 ", params.toString());
        // rawQuery fails on a missing table, so these lines show that jw_notice and jw_jxhd were
        // created.
        db.rawQuery("select * from jw_notice", null).close();
        db.rawQuery("select * from jw_jxhd", null).close();
        db.close();
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void startStartsInteractServiceWhenAutoGrabDataIsOne() {
        // Stored before the activity is built, because start reads it.
        AppStart.storeParam(RuntimeEnvironment.getApplication(), "autoGrabData", "1");
        Urp4mobileActivity activity = Robolectric.buildActivity(Urp4mobileActivity.class).setup().get();

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(InteractService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void urpInterface() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Urp4mobileActivity.class)
                .putExtra("notificationId", 42);
        Urp4mobileActivity activity = Robolectric.buildActivity(Urp4mobileActivity.class, intent).setup().get();
        Object urp = shadowOf(activity.appView).getJavascriptInterface("urp");

        ShadowTelephonyManager phoneState = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        phoneState.setDeviceId("dev-1");
        phoneState.setLine1Number("555-0100");
        phoneState.setSimSerialNumber("sim-2");
        phoneState.setSubscriberId("sub-3");
        JSONObject phone = new JSONObject((String) call(urp, "getPhoneInfo"));
        // The keys map as set above: deviceid and phoneNum first, then imei holding the SIM serial
        // and imsi the subscriber id.
        assertEquals("dev-1 555-0100 sim-2 sub-3", phone.getString("deviceid") + " " + phone.getString("phoneNum")
                + " " + phone.getString("imei") + " " + phone.getString("imsi"));
        // optString with a null default makes a missing androidid key compare as null instead of
        // throwing.
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID),
                phone.optString("androidid", null));
        // Two integers joined by a slash, such as 480/800.
        assertTrue(((String) call(urp, "getScreenParam")).matches("\\d+/\\d+"));
        assertEquals(activity.getResources().getStringArray(R.array.ServerIPs)[0], call(urp, "getServerIp"));
        assertNull(call(urp, "getIndexImg", "no_such_image"));

        // The page call is posted to the main looper, and afterwards the notificationId extra is
        // gone from the intent.
        call(urp, "sendRedirect");
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:showNoticeDetail(42)", shadowOf(activity.appView).getLastLoadedUrl());
        assertFalse(activity.getIntent().hasExtra("notificationId"));
    }

    @Test
    public void weixinAppRegisterRegistersOnRefreshBroadcast() {
        // A broadcast carrying the refresh action alone is enough for the app's receiver to
        // register.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        ShadowLooper.idleMainLooper();

        assertEquals("registerApp YOUR_WX_APP_ID", ShadowLog.getLogsForTag("WXAPI").get(0).msg);
    }

    /** Calls a method of an object the app handed to its web view, as the page would. */
    static Object call(Object target, String name, String... args) throws Exception {
        // Every parameter is typed String, so only a method taking exactly args.length Strings
        // matches. getMethod finds public methods only, and setAccessible lets the call succeed
        // when the declaring class itself is not public.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = target.getClass().getMethod(name, types);
        method.setAccessible(true);
        // The cast spreads args as separate arguments, and an empty args calls the no-argument
        // method.
        return method.invoke(target, (Object[]) args);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each pass. While it is false, the loop asserts the
        // deadline, idles and sleeps 50 ms, so a condition that is true at once costs no idle.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }
}
