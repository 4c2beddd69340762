package com.selvolio.mobile.cau;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Urp4mobileActivityTest {

    @Test
    public void startCreatesTablesAndLoadsIndex() {
        Urp4mobileActivity activity = Robolectric.buildActivity(Urp4mobileActivity.class).setup().get();
        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.appView).getLastLoadedUrl());
        SQLiteDatabase db = activity.openOrCreateDatabase("jw_mobile.db", 0, null);
        Cursor c = db.rawQuery("select _id, param_value from jw_param order by _id", null);
        assertEquals(4, c.getCount());
        c.close();
        db.close();
    }
}
