/*
 * Robolectric tests for the crash path. With mounted storage, an uncaught exception on a worker
 * thread leaves a text report in app storage plus a zipped copy on external storage, and offers to
 * mail it. Without mounted storage, the process is killed with no dialog. The handler's work
 * finishes on other threads, so each step is awaited with TestSupport.waitFor rather than asserted
 * at once.
 */
package com.ixlaren.secretary.util;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;

import com.ixlaren.secretary.TestSupport;
import com.ixlaren.secretary.config2.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    /** What CrashHandler also writes on this host, off the device's storage: folders under /wind at the root. */
    @After
    public void tearDown() {
        // File.delete removes only empty folders, so the walk up from crash to the root removes
        // what the run created and leaves any folder that holds other files.
        for (File f = new File("/wind/" + app.getPackageName() + "/crash"); f != null; f = f.getParentFile()) {
            f.delete();
        }
    }

    @Test
    public void crashOnWorkerThreadLeavesZippedReportAndOffersToMailIt() throws Exception {
        // Mounted storage is what lets the handler write the zip and show the dialog; the second
        // test leaves it unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device's network always has a type name; Robolectric's has none.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ReflectionHelpers.setField(network.getActiveNetworkInfo(), "mTypeName", "WIFI");
        // The report must cite the IOException as the cause of the IllegalStateException, as the
        // asserts on "Caused by" check.
        crash();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("应用程序未正常关闭，是否发送日志来帮助我们改善此问题。", shadowOf(dialog).getMessage());

        File ext = Environment.getExternalStorageDirectory();
        // The report is not written to this external folder; the one copy outside the zip is in
        // the app's files folder.
        assertFalse(new File(ext, "Wind/wind.android/logmanger").exists());
        File[] logs = app.getFilesDir().listFiles((dir, name) -> name.startsWith("log_manger"));
        assertEquals(1, logs.length);
        String report = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.startsWith(DeviceInfo.getAppName(app) + "Crash日志"));
        assertTrue(report, report.contains("MODEL=" + Build.MODEL));
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom"));
        assertTrue(report, report.contains("Caused by: java.io.IOException: disk full"));

        File zip = new File(ext, "wind/" + app.getPackageName() + "/crash.zip");
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.entries().nextElement();
            // The entry sits under crash/ with a name of eight digits, a dash and six digits
            // before .log.
            assertTrue(entry.getName(), entry.getName().matches("crash/crash-\\d{8}-\\d{6}\\.log"));
            // The zipped entry must match the plain report exactly.
            assertEquals(report, new String(zipFile.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
        }

        // The negative button is the one that sends the mail; the process is killed after the mail
        // screen starts.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Recipients come from AppConfig.contactEmails, and the attachment is the zip's file URI.
        assertArrayEquals(AppConfig.contactEmails, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Uri.fromFile(zip), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        TestSupport.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()) && !dialog.isShowing());
    }

    @Test
    public void crashWithoutStorageEndsAtOnce() throws Exception {
        crash();
        TestSupport.waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        // No dialog shows that the report step is skipped entirely when storage is not mounted.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void crash() throws InterruptedException {
        Thread worker = new Thread(() -> {
            // The cause chain gives the report both a top exception and a Caused by line to check.
            throw new IllegalStateException("boom", new IOException("disk full"));
        });
        worker.start();
        // join returns only after the thread has died, which happens after its uncaught-exception
        // handler has returned.
        worker.join();
    }
}
