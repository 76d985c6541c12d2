/*
 * Robolectric checks of three helpers: one-decimal rounding, zipping and clearing crash logs on
 * external storage, and the home key monitor's interrupted flag driven by system-dialog
 * broadcasts.
 */
package com.ixlaren.secretary.util;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.ixlaren.secretary.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipFile;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formatOneDecimalRoundsHalfUp() {
        assertEquals("2.5", AssetUtils.formatOneDecimal(2.46));
        // 9.96 carries into the integer part, giving 10.0, and still keeps one decimal.
        assertEquals("10.0", AssetUtils.formatOneDecimal(9.96));
    }

    @Test
    public void crashLogsAreZippedAndClearedOnlyFromMountedStorage() throws Exception {
        File app = new File(Environment.getExternalStorageDirectory(), "wind/" + context.getPackageName());
        File crash = new File(app, "crash");
        File log = new File(crash, "crash-1.log");
        // A nested folder checks that subfolders are zipped and cleared too, under their relative
        // path.
        File old = new File(crash, "旧/crash-0.log");
        old.getParentFile().mkdirs();
        Files.write(log.toPath(), "boom".getBytes());
        Files.write(old.toPath(), "bang".getBytes());
        // Storage is not yet mounted here: the zip path is still returned, but both logs stay in
        // place.
        String zip = FileUtils.saveCrashLog(crash);
        assertEquals(new File(app, "crash.zip").getPath(), zip);
        assertTrue(log.exists() && old.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(zip, FileUtils.saveCrashLog(crash));
        try (ZipFile entries = new ZipFile(zip)) {
            // Entry names are relative to the crash folder's parent, so they start with crash/.
            assertNotNull(entries.getEntry("crash/旧/crash-0.log"));
            assertEquals("boom", new Scanner(entries.getInputStream(entries.getEntry("crash/crash-1.log"))).next());
        }
        assertFalse(log.exists() || old.exists());
        // A folder that does not exist yields null instead of a path.
        assertNull(FileUtils.saveCrashLog(new File(app, "none")));
    }

    @Test
    public void homeAndRecentAppsKeysMarkTheAppInterruptedUntilActive() {
        // Clearing the singleton gives this test a fresh monitor, whose flag starts set.
        TestSupport.setStatic(HomeKeyMonitor.class, "instance", null);
        HomeKeyMonitor monitor = HomeKeyMonitor.getInstance(context);
        monitor.register();
        assertTrue(monitor.isInterrupted());
        for (String reason : new String[] {"homekey", "recentapps", "lock"}) {
            monitor.markActive();
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            ShadowLooper.idleMainLooper();
            // homekey and recentapps set the flag again after markActive; lock leaves it cleared.
            assertEquals(reason, !reason.equals("lock"), monitor.isInterrupted());
        }
    }
}
