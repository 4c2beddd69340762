/*
 * Tests the notice and message flows against a local SchoolServer that serves a JSON file, written
 * fresh into a temporary folder for each test. The data holds one user, s1, with one message and
 * two notices, 7 and 8, and s1 is stored as the default username. The tests follow a notice from
 * InteractService through alarms and notifications to the redirect screen. They also check that
 * stored notices are not fetched again, that a destroyed service leaves no alarms, and how
 * interact data is requested.
 */
package com.selvolio.mobile.cau;

import static com.selvolio.mobile.cau.Urp4mobileActivityTest.await;
import static com.selvolio.mobile.cau.Urp4mobileActivityTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;

import com.selvolio.mobile.cau.utils.RemoteDataUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import server.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        File data = folder.newFile("school.json");
        // Notice 8's text contains an apostrophe, so it is written in double quotes; the detail
        // check further down shows that it arrives intact.
        Files.write(data.toPath(), ("{'users': {'s1': {'password': 'pw', 'messages': [{'messageContent': '实验室改到101'}]}},"
                + " 'notices': [{'tzid': '7', 'title': '考试', 'tznr': 'Room 101', 'fbr': 'Office', 'fbrq': '2026-12-01',"
                + " 'ksrq': '2026-12-01', 'jzrq': '2026-12-31'}, {'tzid': '8', 'title': 'Holiday', 'tznr': \"It's closed\","
                + " 'fbr': 'Office', 'fbrq': '2026-12-02', 'ksrq': '2026-12-02', 'jzrq': '2027-01-02'}],"
                + " 'version': {'verCode': 1, 'verName': '1.0', 'app': 'app.apk'}}").getBytes(StandardCharsets.UTF_8));
        // Each test gets its own server on the fixed SchoolServer port, stopped after the test.
        server = SchoolServer.start(SchoolServer.PORT, data);
        AppStart.storeParam(app, "defaultUsername", "s1");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void noticeArrivesAsNotificationThatOpensTheNoticeScreen() throws Exception {
        AppStart.storeParam(app, "autoGrabData", "1");
        Robolectric.buildActivity(Urp4mobileActivity.class).setup();
        // Robolectric only records the start that the activity made, so the service is built from
        // that intent, and only create() runs.
        Robolectric.buildService(InteractService.class, shadowOf(app).getNextStartedService()).create();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Two alarms are expected, one for each served notice.
        await(() -> alarms.getScheduledAlarms().size() == 2);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        // Runs the AlarmReceiver broadcasts that the fired alarms queued, which post the
        // notifications.
        ShadowLooper.idleMainLooper();

        // Notice 7's tzid becomes the notification id, so the notification is looked up under 7.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        // The receiver shows the subtitle as content text, and for this notice the subtitle equals
        // the title.
        assertEquals("考试", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is the one the receiver wrapped for NotificationRedirectActivity, so
        // building the screen from it imitates a tap.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        NotificationRedirectActivity screen = Robolectric.buildActivity(NotificationRedirectActivity.class, open).setup().get();
        assertEquals("file:///android_asset/www/index.html", shadowOf(screen.appView).getLastLoadedUrl());

        Object notice = shadowOf(screen.appView).getJavascriptInterface("notice");
        String list = (String) call(notice, "getNoticeList");
        assertTrue(list, list.contains("'_id':'7','title':'考试'") && list.contains("'_id':'8'"));
        // An empty id is expected to give notice 7, whose notification opened this screen, with
        // the subtitle equal to the title and an empty ticker.
        assertTrue(((String) call(notice, "getNoticeDetail", "")).startsWith(
                "{'_id':'7','title':'考试','subtitle':'考试','ticker':'','content':'Room 101','release_by':'Office'"));
        assertEquals("It's closed", new JSONObject((String) call(notice, "getNoticeDetail", "8")).getString("content"));
        // getResponse posts its page call to the main looper, so the looper must idle before the
        // loaded URL changes.
        call(notice, "getResponse");
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:showResponse()", shadowOf(screen.appView).getLastLoadedUrl());

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Pressing back leaves for the main activity and carries notice id 7.
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(Urp4mobileActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(7, back.getIntExtra("notificationId", -1));
    }

    @Test
    public void storedNoticesAreNotFetchedAgain() throws Exception {
        // Starting the activity first creates jw_notice, which the insert needs.
        Robolectric.buildActivity(Urp4mobileActivity.class).setup();
        SQLiteDatabase db = app.openOrCreateDatabase("jw_mobile.db", 0, null);
        db.execSQL("INSERT INTO jw_notice (_id, title) VALUES (?, ?)", new Object[] {"7", "考试"});
        db.close();

        // Only tzid 8 comes back, because notice 7 is already stored locally.
        String messages = RemoteDataUtils.getMyMessageData(app, "/mobileXxfbckAction.do");
        assertTrue(messages, messages.contains("\"tzid\":\"8\""));
        assertFalse(messages, messages.contains("\"tzid\":\"7\""));
    }

    @Test
    public void destroyedServiceStopsPolling() throws Exception {
        Robolectric.buildActivity(Urp4mobileActivity.class).setup();
        ServiceController<InteractService> service = Robolectric.buildService(InteractService.class).create();
        // Waits for the service thread to finish before destroying, so the check sees what the
        // service left behind.
        service.get().serviceThread.join();
        service.destroy();
        // The pause gives any work still pending after destroy time to schedule an alarm, which
        // would fail the check.
        Thread.sleep(2000);

        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void interactDataOfTheStoredUserWithThePasswordOutOfTheUrl() throws Exception {
        AppStart.storeParam(app, "defaultPassword", "pw");
        SQLiteDatabase db = app.openOrCreateDatabase("jw_mobile.db", 0, null);
        PrintStream out = System.out;
        ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
        // The server writes its request log to System.out, so it is captured here; finally
        // restores the stream even when the assertion fails.
        System.setOut(new PrintStream(serverLog, true, "UTF-8"));
        try {
            assertEquals("[{\"messageContent\":\"实验室改到101\"}]",
                    RemoteDataUtils.getInteractData(app, "/mobileXxfbckAction.do", db));
        } finally {
            System.setOut(out);
        }
        // The request line must end right after username=s1, so the password never appears in the
        // URL.
        assertTrue(serverLog.toString("UTF-8").contains("POST /cau/mobileXxfbckAction.do?oper=queryInteractData&username=s1"
                + System.lineSeparator()));
    }
}
