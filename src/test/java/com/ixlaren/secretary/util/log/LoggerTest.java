/*
 * Robolectric test of how a failed push registration is logged. When the server's answer breaks
 * off mid-body, one line per failure goes to the net log in the log folder on external storage, or
 * to the app's internal files when that folder cannot be used. The Xiaomi register command
 * broadcast triggers the request, and MockWebServer plays the push server. AppConfig.pushServer is
 * pointed at it in setUp and restored in tearDown because it is a shared static.
 */
package com.ixlaren.secretary.util.log;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.ixlaren.secretary.TestSupport;
import com.ixlaren.secretary.config2.AppConfig;
import com.ixlaren.secretary.util.FileUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final String pushServer = AppConfig.pushServer;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppConfig.pushServer = server.url("/push/").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        AppConfig.pushServer = pushServer;
    }

    @Test
    public void unreadableRegistrationAnswerIsLoggedOneLinePerCall() throws Exception {
        // Reads the private static log folder path, so the test looks where the logger writes.
        File dir = new File((String) ReflectionHelpers.getStaticField(Logger.class, "logDir"));
        File log = new File(dir, "net");
        // Removing any earlier log makes the line counts start from zero.
        log.delete();
        unreadableRegistration(log, 1);
        unreadableRegistration(log, 2);
        List<String> lines = Files.readAllLines(log.toPath());
        // Index 1 is the second line, written by the second call; each line ends with a bracketed
        // timestamp.
        assertTrue(lines.get(1), lines.get(1).matches(
                "\\[FileConfig] 响应读取失败 \\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d]"));

        // External storage failing: a file stands where the log folder should be.
        FileUtils.deleteRecursively(dir);
        dir.delete();
        // createNewFile succeeds only when nothing is at the path, so the folder must be gone
        // first.
        assertTrue(dir.createNewFile());
        // With a file blocking the folder, the line goes to the internal file net instead.
        unreadableRegistration(app.getFileStreamPath("net"), 1);
        // Removes the blocking file so later tests find external storage usable.
        dir.delete();
    }

    /** A Xiaomi push registration whose answer from the push server breaks off mid-body. */
    private void unreadableRegistration(File log, int lines) throws Exception {
        // The body is cut during transfer, so the answer cannot be read in full.
        server.enqueue(new MockResponse().setBody("0123456789")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE")
                .putExtra("key_message_type", "command")
                .putExtra("key_command", new MiPushCommandMessage("register",
                        Collections.singletonList("REG1"), 0, null)));
        // Waits because the request and logging run off the main thread; lines is the total number
        // expected so far.
        TestSupport.waitFor(() -> log.exists() && Files.readAllLines(log.toPath()).size() == lines);
        // The request path is the configured /push/ base plus 05.do.
        assertEquals("/push/05.do", server.takeRequest().getPath());
    }
}
