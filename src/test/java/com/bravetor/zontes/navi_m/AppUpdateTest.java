/*
 * Drives CheckVersionActivity against a separate Java process that serves a release description
 * and files from a temporary folder, then checks the dialogs, the downloaded bytes, the install
 * intent and where the activity goes next. Each test starts its own server process and destroys it
 * in a finally block. The main looper is pumped by hand, through idleUntil or sleep-and-idle
 * loops, so that callbacks posted to it actually run.
 */
package com.bravetor.zontes.navi_m;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bravetor.zontes.navi_m.service.NaviMessageServiceTest.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.bravetor.zontes.navi_m.activity.CheckVersionActivity;
import com.bravetor.zontes.navi_m.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * The version check after the welcome video, against stubs/server/VersionServer.java started on
 * the port of the navi.server setting (the app's version code is 1).
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Process startServer(File folder) throws Exception {
        // Only the port of the navi.server URL is used; it is passed to the server process
        // together with the folder to serve.
        String port = String.valueOf(URI.create(System.getProperty("navi.server")).getPort());
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/VersionServer.java", port, folder.getPath()).redirectErrorStream(true).start();
        // Reading the first output line blocks until the server process writes a line or exits,
        // which gives it time to start before any activity sends a request.
        System.out.println(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        return server;
    }

    private static void writeRelease(File folder, String code, String name, String appFile) throws Exception {
        // Written as properties text; updateContent is the text the offer dialog shows as its
        // message, as the first test checks.
        String release = "versionCode=" + code + "\nversionName=" + name + "\nappFile=" + appFile + "\nupdateContent=修复导航\n";
        Files.write(new File(folder, "release.properties").toPath(), release.getBytes(UTF_8));
    }

    /** The dialog shown after the given one (null: after none). */
    private static AlertDialog nextDialog(AlertDialog before) throws Exception {
        // Compares by reference, so this waits for any dialog newer than the given one; passing
        // null waits for the first dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The release file comes with its length, then (chunked) without one. */
    @Test
    public void newerReleaseIsDownloadedAndInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = tmp.newFolder();
        byte[] apk = new byte[5000];
        // The cast wraps, so the bytes run 0 to 255 again and again; a dropped, repeated or
        // shifted chunk then fails the byte-by-byte comparison.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        Files.write(new File(folder, "navi_m-2.0.apk").toPath(), apk);
        File file = new File(app.getExternalCacheDir(), "navi_m-2.0.apk");
        Process server = startServer(folder);
        try {
            for (String chunked : new String[]{"false", "true"}) {
                writeRelease(folder, "2", "2.0", "navi_m-2.0.apk");
                Files.write(new File(folder, "release.properties").toPath(),
                        ("chunked=" + chunked + "\n").getBytes(UTF_8), StandardOpenOption.APPEND);
                // Deleting the file and resetting the dialog list makes each pass prove its own
                // download and its own offer dialog.
                file.delete();
                ShadowDialog.reset();
                ActivityController<CheckVersionActivity> check = Robolectric.buildActivity(CheckVersionActivity.class).setup();
                AlertDialog dialog = nextDialog(null);
                assertEquals("发现新版本 V2.0", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
                assertEquals("修复导航", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                Intent install = null;
                // Polls for about ten seconds (200 × 50 ms) and skips any started intent whose
                // action is not INSTALL_PACKAGE.
                for (int i = 0; i < 200 && install == null; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                    Intent next = shadowOf(app).getNextStartedActivity();
                    if (next != null && "android.intent.action.INSTALL_PACKAGE".equals(next.getAction())) install = next;
                }
                assertArrayEquals(chunked, apk, Files.readAllBytes(file.toPath()));
                // The install intent must carry the content URI that this FileProvider authority
                // gives for the same file, not a plain file path.
                assertEquals(chunked, FileProvider.getUriForFile(app, "com.bravetor.zontes.FileProvider", file), install.getData());
                // beforeInstall finishes the check screen, so after an install nothing goes on to
                // MainActivity.
                assertTrue(chunked, check.get().isFinishing());
                check.destroy();
            }
        } finally {
            server.destroy();
        }
    }

    /** A failed download closes its progress dialog; a check whose screen was left shows nothing after. */
    @Test
    public void failedDownloadAndLeftCheckLeaveNoDialog() throws Exception {
        File folder = tmp.newFolder();
        writeRelease(folder, "2", "2.0", "missing.apk");
        Process server = startServer(folder);
        try {
            ActivityController<CheckVersionActivity> check = Robolectric.buildActivity(CheckVersionActivity.class).setup();
            AlertDialog offer = nextDialog(null);
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A file the server lacks still opens a progress dialog first; the test then waits
            // until the failure closes it.
            AlertDialog progress = nextDialog(offer);
            idleUntil(() -> !progress.isShowing());
            assertFalse(progress.isShowing());
            check.destroy();

            ShadowDialog.reset();
            // Holding AsyncTask work on a paused executor keeps the version check from running
            // until runAll, so the back press below comes before any reply.
            PausedExecutorService checkThread = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(checkThread);
            check = Robolectric.buildActivity(CheckVersionActivity.class).setup();
            // Once the screen has been left, a reply that arrives later must not show the offer
            // dialog; assertNull checks this after both the work and its main-thread follow-up
            // have run.
            check.get().onBackPressed();
            checkThread.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowDialog.getLatestDialog());
            check.destroy();
        } finally {
            server.destroy();
        }
    }

    /** Not newer, bad data (no release description: the server answers 500) and no server all go on to MainActivity. */
    @Test
    public void checkGoesOnToMainActivityUnlessNewer() throws Exception {
        File folder = tmp.newFolder();
        writeRelease(folder, "1", "1.0", "navi_m-1.0.apk");
        Process server = startServer(folder);
        try {
            // The three cases share one server: first the release code 1 equals the app's own,
            // then the description file is deleted, then the process is stopped.
            for (String release : new String[]{"not newer", "bad data", "unreachable"}) {
                if (release.equals("bad data")) {
                    assertTrue(new File(folder, "release.properties").delete());
                } else if (release.equals("unreachable")) {
                    server.destroy();
                    // waitFor returns only after the process has exited, so the next check meets a
                    // closed port rather than a server still shutting down.
                    server.waitFor();
                }
                ActivityController<CheckVersionActivity> check = Robolectric.buildActivity(CheckVersionActivity.class).setup();
                // In every case, failures included, the check has to start MainActivity, finish
                // itself and show no dialog.
                assertEquals(release, MainActivity.class.getName(), AppStartTest.nextStartedActivity().getComponent().getClassName());
                assertTrue(release, check.get().isFinishing());
                assertNull(release, ShadowDialog.getLatestDialog());
                check.destroy();
            }
        } finally {
            server.destroy();
        }
    }
}
