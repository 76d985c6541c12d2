// Stand-in for the PDF viewer library's PDFView, written for this project. It does not render
// PDF pages: a(uri) returns a configurator whose c() reads the file at the Uri's path, checks the
// "%PDF" header, counts the pages ("/Type /Page" entries not followed by "s", at least 1) and then,
// on the main thread, calls the load-complete listener and the page-shown listener. A missing or
// non-PDF file calls neither and is logged. onDraw draws a blank page and the scroll handle label.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.a.c;
import com.github.barteksc.pdfviewer.a.d;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final String TAG = "PDFView";
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

    private final Paint pagePaint = new Paint();
    private int pageCount;
    private int currentPage;
    private float zoom = 1f;
    private boolean swipeEnabled;
    private boolean doubleTapEnabled;
    private DefaultScrollHandle scrollHandle;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setColor(Color.WHITE);
    }

    /** Starts configuring the document at the given file Uri. */
    public Configurator a(Uri uri) {
        return new Configurator(uri);
    }

    /** Resets the view: back to the first page at zoom 1. */
    public void x() {
        currentPage = 0;
        zoom = 1f;
        invalidate();
    }

    /** Pages of the loaded document, 0 before a load succeeded. */
    public int getPageCount() {
        return pageCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount == 0) {
            return;
        }
        // Draws a blank page where the library renders the page content.
        float inset = getWidth() * (1f - zoom * 0.9f) / 2f;
        canvas.drawRect(Math.max(0f, inset), 0f, getWidth() - Math.max(0f, inset), getHeight(), pagePaint);
        if (scrollHandle != null) {
            scrollHandle.draw(canvas, currentPage, pageCount, getWidth());
        }
    }

    /** Pages counted in the PDF bytes, or -1 when they are not a PDF. */
    static int countPages(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            return -1;
        }
        Matcher matcher = PAGE.matcher(text);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return Math.max(1, count);
    }

    public class Configurator {
        private final Uri uri;
        private boolean swipe;
        private boolean doubleTap;
        private c onLoad;
        private d onPageShown;
        private DefaultScrollHandle handle;

        Configurator(Uri uri) {
            this.uri = uri;
        }

        /** Enables swiping between pages. */
        public Configurator b() {
            swipe = true;
            return this;
        }

        /** Enables double-tap zoom. */
        public Configurator a() {
            doubleTap = true;
            return this;
        }

        /** Listener called once the document is loaded. */
        public Configurator a(c listener) {
            onLoad = listener;
            return this;
        }

        /** Listener called once the first page is shown. */
        public Configurator a(d listener) {
            onPageShown = listener;
            return this;
        }

        public Configurator a(DefaultScrollHandle scrollHandle) {
            handle = scrollHandle;
            return this;
        }

        /** Loads the document and reports through the listeners on the main thread. */
        public void c() {
            String path = uri != null ? uri.getPath() : null;
            byte[] data = path != null ? read(new File(path)) : null;
            if (data == null) {
                Log.w(TAG, "cannot read " + uri);
                return;
            }
            int pages = countPages(data);
            if (pages < 0) {
                Log.w(TAG, "not a PDF: " + uri);
                return;
            }
            pageCount = pages;
            currentPage = 0;
            zoom = 1f;
            swipeEnabled = swipe;
            doubleTapEnabled = doubleTap;
            scrollHandle = handle;
            Log.i(TAG, "loaded " + path + " pages=" + pages + " swipe=" + swipeEnabled + " doubleTap=" + doubleTapEnabled);
            final c loaded = onLoad;
            final d shown = onPageShown;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (loaded != null) {
                        loaded.a();
                    }
                    invalidate();
                    if (shown != null) {
                        shown.a();
                    }
                }
            });
        }

        private byte[] read(File file) {
            if (!file.isFile()) {
                return null;
            }
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } catch (IOException e) {
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
    }
}
