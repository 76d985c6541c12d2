/*
 * Exercises the downloads started by PresenterWebView.onDownloadStart, against a MockWebServer. A
 * page link is saved under wind/attechment on external storage, written to a .tem file while it
 * transfers, and then opened in PDFViewActivity or by its MIME type. setUp points the plugin
 * server at the mock, starts the app and reports a Wi-Fi network; on a mobile network the app asks
 * before it downloads. The tests cover progress, reuse of saved files, naming, retries, stopping a
 * transfer, and the dialogs shown when no app opens a type.
 */
package com.ixlaren.secretary.webspread.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.ixlaren.secretary.R;
import com.ixlaren.secretary.TestSupport;
import com.ixlaren.secretary.config2.AppConfig;
import com.ixlaren.secretary.webspread.PDFViewActivity;
import com.ixlaren.secretary.webspread.view.PresenterWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /** A two-page PDF of 20000 bytes. */
    static final byte[] PDF = Arrays.copyOf("%PDF-1.4 /Type /Pages /Type /Page /Type /Page ".getBytes(), 20000);

    /**
     * Records every request, then answers it from files.
     */
    final MockWebServer server = new MockWebServer();
    /** Served files by path; any other path answers 500. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Request paths in arrival order, so attempts at each file can be counted.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * AppConfig.pluginServer as it was before the test; tearDown restores it because the field is
     * static.
     */
    String pluginServer;
    Activity main;
    PresenterWebView web;
    /**
     * Where downloads land; every expected saved name is resolved against it.
     */
    File dir;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getPath());
                // The lookup is by exact path, so a request that carries a query string would get
                // 500.
                byte[] body = files.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(new Buffer().write(body));
            }
        });
        pluginServer = AppConfig.pluginServer;
        // Set before the app starts, so the app's requests to the plugin server reach the mock.
        AppConfig.pluginServer = server.url("/plugin/").toString();
        main = TestSupport.startApp(null);
        web = (PresenterWebView) TestSupport.webView(main);
        dir = new File(Environment.getExternalStorageDirectory(), "wind/attechment");
        // Wi-Fi by default, so a download starts without first asking about its size.
        network("WIFI");
    }

    @After
    public void tearDown() throws Exception {
        AppConfig.pluginServer = pluginServer;
        server.shutdown();
    }

    void network(String name) {
        int type = name.equals("WIFI") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        // newInstance takes no type name, so mTypeName is set by reflection; the tests show that
        // only WIFI lets a download start unasked.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** The page's link as the web view reports it. */
    void click(String link, String mime, long size) {
        // The arguments follow WebView's DownloadListener: URL, user agent, content disposition,
        // MIME type and content length.
        web.onDownloadStart(link, "UA", "", mime, size);
    }

    String url(String path) {
        return server.url(path).toString();
    }

    int requestsTo(String prefix) {
        // Counts by path prefix, so every retry of one file adds to its count.
        return (int) requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    /** A link whose file was downloaded before. */
    String saved(String ext) throws Exception {
        String link = url("/saved/f." + ext);
        dir.mkdirs();
        // Uses the same name a download of this link would get, its hashCode plus the extension;
        // an empty file is enough for the app to open it without a request, and /saved/ is never
        // served.
        new File(dir, link.hashCode() + "." + ext).createNewFile();
        return link;
    }

    Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        // Polls, since the download ends on another thread, until an activity start is recorded;
        // the one-slot array lets the lambda pass the intent out.
        TestSupport.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    String alertMessage() {
        // The message of the most recent alert dialog, which callers read only after one has been
        // shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void pageLinksAreDownloadedOnceWithProgressAndOpened() throws Exception {
        files.put("/files/report.pdf", PDF);
        files.put("/files/notice.doc", "word".getBytes());

        click(url("/files/report.pdf"), "application/pdf", PDF.length);
        // The loading dialog is taken right after the click, so the watcher sees the progress text
        // from its first value.
        Dialog loading = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        ((TextView) loading.findViewById(R.id.progressBar1)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        // The viewer start marks the end of the download, so progress and the dialog are checked
        // only after it.
        Intent pdf = nextStarted();
        assertEquals(PDFViewActivity.class.getName(), pdf.getComponent().getClassName());
        assertTrue(texts.toString(), texts.contains("0%") && texts.contains("100%"));
        assertFalse(loading.isShowing());
        // Saved name for this link: its hashCode plus .pdf.
        File saved = new File(dir, url("/files/report.pdf").hashCode() + ".pdf");
        assertEquals(saved.getPath(), pdf.getStringExtra("pdf_path"));
        assertEquals(PDF.length, saved.length());

        PDFViewActivity viewer = (PDFViewActivity) TestSupport.launch(pdf);
        // Idling lets the viewer load the file before its page count is read.
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((PDFView) viewer.findViewById(R.id.pdf_view)).getPageCount());
        ViewGroup bar = (ViewGroup) viewer.findViewById(R.id.comm_nav);
        // The nav bar's first child is the title and its second closes the viewer.
        assertEquals("报告详情", ((TextView) bar.getChildAt(0)).getText().toString());
        bar.getChildAt(1).performClick();
        assertTrue(viewer.isFinishing());

        // The same link again opens the saved file without a second download.
        click(url("/files/report.pdf"), "application/pdf", PDF.length);
        assertEquals(saved.getPath(), nextStarted().getStringExtra("pdf_path"));
        // Both clicks together made a single request for the file.
        assertEquals(1, requestsTo("/files/report.pdf"));

        // No app opens Word files here: the Word dialog tells so.
        click(url("/files/notice.doc"), "application/msword", 4);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(alertMessage().contains("WORD"));
        // The file is kept on disk even though no app opens it.
        assertTrue(new File(dir, url("/files/notice.doc").hashCode() + ".doc").isFile());
    }

    @Test
    public void otherNetworksAskFirstShowingTheSize() throws Exception {
        // On a mobile network every link first asks, showing its size.
        network("MOBILE");
        files.put("/files/big.pdf", PDF);
        long[] sizes = {512, 1536, 3145728, 2147483648L, -1, 1099511627776L};
        // Sizes show as B, KB, M or G with one decimal: 1536 shows as 1.5KB, 3145728 as 3.0M and
        // 2147483648 as 2.0G, while -1 shows as 1B and a terabyte as the raw number.
        String[] shown = {"512B", "1.5KB", "3.0M", "2.0G", "1B", "1099511627776"};
        for (int i = 0; i < sizes.length; i++) {
            click(url("/files/big.pdf"), "application/pdf", sizes[i]);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.download_size, shown[i]), alertMessage());
            // A second link while the question shows asks nothing more.
            click(url("/files/big.pdf"), "application/pdf", 1);
            // The same dialog is still the latest, so the second click opened none.
            assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
            // Declining closes the dialog; no request is made, as the count after the loop shows.
            ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(ask.isShowing());
        }
        assertEquals(0, requestsTo("/files/big.pdf"));

        click(url("/files/big.pdf"), "application/pdf", PDF.length);
        // Accepting starts the download, which then opens the viewer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(PDFViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void fileNamesComeFromTheUrlOrTheMimeType() throws Exception {
        String base = url("/files/");
        // {url, mime type, saved name}; braces are sent encoded.
        String[][] cases = {
                {base + "notice", "application/msword", "notice.doc"},
                {base + "sheet.", "application/vnd.ms-excel", base.concat("sheet.").hashCode() + "sheet.xls"},
                {base, "text/html", base.hashCode() + ".html"},
                {base + "data", "application/x-unknown", "data.unknow"},
                {base + "{7}.pdf", "", (base + "{7}.pdf").hashCode() + ".pdf"},
        };
        // The cases show each naming rule: a URL without an extension takes the MIME type's and
        // keeps its own name; a name ending in a dot gets the hashCode in front; the bare
        // directory gets hashCode plus .html; an unknown type gets .unknow; an extension in the
        // URL is kept even with no MIME type.
        for (String[] c : cases) {
            // "/files/" is 7 characters, so cutting at base.length() - 7 leaves the server path,
            // with braces written as the request will carry them.
            String path = c[0].substring(base.length() - 7).replace("{", "%7B").replace("}", "%7D");
            files.put(path, PDF);
            click(c[0], c[1], PDF.length);
            Dialog loading = ShadowDialog.getLatestDialog();
            // Waits until the final file exists and the loading dialog is gone.
            TestSupport.waitFor(() -> new File(dir, c[2]).isFile() && !loading.isShowing());
            // No .tem working file is left once the download is done.
            assertFalse(new File(dir, c[2] + ".tem").exists());
        }
    }

    @Test
    public void failingServerIsTriedThreeTimesAndLeavesNoFile() throws Exception {
        // Not yet in files, so each request gets 500.
        String link = url("/files/late.pdf");
        File saved = new File(dir, link.hashCode() + ".pdf");

        click(link, "application/pdf", PDF.length);
        Dialog loading = ShadowDialog.getLatestDialog();
        // Three attempts are made, then the dialog closes and the network-error toast shows.
        TestSupport.waitFor(() -> requestsTo("/files/late.pdf") == 3 && !loading.isShowing()
                && "网络异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // A failed download leaves neither the final nor the .tem file, and opens nothing.
        assertFalse(saved.exists());
        assertFalse(new File(saved.getPath() + ".tem").exists());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Once the server answers, the same link downloads and opens.
        files.put("/files/late.pdf", PDF);
        // The same link now succeeds, so the failure left nothing that blocks a retry.
        click(link, "application/pdf", PDF.length);
        assertEquals(saved.getPath(), nextStarted().getStringExtra("pdf_path"));
    }

    @Test
    public void openingASavedFileMidDownloadFreesTheConnectionForALaterScreen() throws Exception {
        // Every path gets the PDF sent 1000 bytes each 50 ms, so its 20000 bytes take about a
        // second to arrive and the transfer can be caught midway.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(new Buffer().write(PDF)).throttleBody(1000, 50, TimeUnit.MILLISECONDS);
            }
        });
        // While the transfer runs, the data goes to the .tem file under the link's name.
        File slow = new File(dir, url("/files/slow.pdf").hashCode() + ".pdf.tem");
        click(url("/files/slow.pdf"), "application/pdf", PDF.length);
        TestSupport.waitFor(() -> slow.length() > 0);
        // Opening a saved file while the slow download is still running.
        click(saved("txt"), "", 1);
        // The partial .tem file disappears, showing that the running download was stopped.
        TestSupport.waitFor(() -> !slow.exists());

        // the first screen closes; the next one shows the download and opens the file
        main.finish();
        // A fresh screen must still show the loading dialog and open the viewer, so the stopped
        // download left nothing in the way.
        main = TestSupport.startApp(null);
        web = (PresenterWebView) TestSupport.webView(main);
        click(url("/files/next.pdf"), "application/pdf", PDF.length);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(PDFViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void savedFilesOpenByTypeOrShowTheirNoAppDialog() throws Exception {
        // With no app for the type, each saved file shows a dialog naming its kind; images, audio
        // and video share one text.
        String[][] types = {{"docx", "WORD"}, {"xls", "EXCEL"}, {"pptx", "PPT"}, {"htm", "HTML"},
                {"jpg", "未检测到"}, {"mp3", "未检测到"}, {"mp4", "未检测到"}};
        for (String[] t : types) {
            click(saved(t[0]), "", 1);
            // Idling lets the dialog show before its message is read.
            ShadowLooper.idleMainLooper();
            assertTrue(t[0], alertMessage().contains(t[1]));
        }
        // With a Word app installed the file opens in it; an unknown type does nothing.
        ComponentName word = new ComponentName("com.example.word", "com.example.word.View");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(word);
        // ACTION_VIEW for this MIME type, with the default category that startActivity needs when
        // it resolves an implicit intent.
        IntentFilter filter = IntentFilter.create(Intent.ACTION_VIEW, "application/msword");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(word, filter);
        String doc = saved("doc");
        click(doc, "", 1);
        Intent open = nextStarted();
        // The intent carries the MIME type and a file URI that points at the saved copy.
        assertEquals("application/msword", open.getType());
        assertEquals(new File(dir, doc.hashCode() + ".doc").getPath(), open.getData().getPath());

        // Cleared so that any new dialog would be the one found.
        ShadowAlertDialog.reset();
        click(saved("txt"), "", 1);
        ShadowLooper.idleMainLooper();
        // A txt file gets neither a dialog nor an activity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
        // No link under /saved/ was ever fetched; every one of them opened from disk.
        assertEquals(0, requestsTo("/saved/"));
    }
}
