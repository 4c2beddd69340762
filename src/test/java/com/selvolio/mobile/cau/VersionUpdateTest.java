/*
 * Tests the update check against a local SchoolServer that serves a version record and an APK file
 * from a temporary folder. The installed app reports 1.0. A served verCode of 2 raises the update
 * dialog and, once accepted, downloads into external storage and hands the file to the package
 * installer. A verCode of 1 shows nothing, and removed storage stops the download with a toast.
 */
package com.selvolio.mobile.cau;

import static com.selvolio.mobile.cau.Urp4mobileActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {

    /**
     * Bytes served as new.apk and compared byte for byte with the downloaded file.
     */
    private static final byte[] APP = {'P', 'K', 3, 4, 0, 42, -1};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    /**
     * Call at most once per test, because TemporaryFolder.newFile throws if the file already
     * exists.
     */
    private void serveVersion(int verCode) throws Exception {
        Files.write(folder.newFile("new.apk").toPath(), APP);
        File data = folder.newFile("school.json");
        Files.write(data.toPath(), ("{'users': {}, 'notices': [], 'version': {'verCode': " + verCode
                + ", 'verName': '2.0-test', 'app': 'new.apk'}}").getBytes(StandardCharsets.UTF_8));
        server = SchoolServer.start(SchoolServer.PORT, data);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private AlertDialog awaitUpdateDialog() throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message names both the installed version and the offered version.
        assertEquals("当前版本：1.0,发现新版本：2.0-test,是否更新", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        serveVersion(2);
        // Storage must report mounted or the download is refused, as the last test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Urp4mobileActivity activity = Robolectric.buildActivity(Urp4mobileActivity.class).setup().get();
        awaitUpdateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The installer start comes some time after the click, so the test waits for it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The download lands as cau.apk in the app's external files directory, whatever the served
        // file is named.
        File apk = new File(activity.getExternalFilesDir(null), "cau.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals(APP, Files.readAllBytes(apk.toPath()));
        // The progress dialog pd must have been shown and is expected to close once the download
        // ends.
        assertTrue(ShadowDialog.getShownDialogs().contains(activity.pd));
        await(() -> !activity.pd.isShowing());
    }

    @Test
    public void versionNotAboveTheInstalledOneShowsNoDialog() throws Exception {
        serveVersion(1);
        Urp4mobileActivity activity = Robolectric.buildActivity(Urp4mobileActivity.class).setup().get();
        // updateVersion is expected to finish within the call, reading verCode 1 yet raising no
        // dialog.
        activity.updateVersion();

        assertEquals(1, activity.newVerCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void missingStorageShowsToastAndDownloadsNothing() throws Exception {
        serveVersion(2);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Urp4mobileActivity activity = Robolectric.buildActivity(Urp4mobileActivity.class).setup().get();
        awaitUpdateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("抱歉,SDK当前不可用,无法下载!", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.getExternalFilesDir(null), "cau.apk").exists());
        // No progress dialog was ever created and no installer was started.
        assertNull(activity.pd);
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
