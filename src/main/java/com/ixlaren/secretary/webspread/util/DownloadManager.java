/*
 * Downloads a file from a URL into a fixed folder on external storage, then opens it with the PDF
 * viewer or a general document opener. download() opens a file already saved under the derived
 * name; otherwise it starts the transfer at once or first shows a confirmation dialog with the
 * size. startDownload() runs the transfer on a shared executor, writing into a ".tem" file that is
 * renamed once complete, with at most three attempts. Progress, reset and error notices go as
 * messages through MessageDispatcher to handleMessage, which updates a BaseActivity's loading
 * text. The downloading flag and tempPath are shared by the worker and cancel().
 */
package com.ixlaren.secretary.webspread.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import com.ixlaren.secretary.R;
import com.ixlaren.secretary.base.BaseActivity;
import com.ixlaren.secretary.base.MessageDispatcher;
import com.ixlaren.secretary.base.MessageDispatcher.MessageCallback;
import com.ixlaren.secretary.dialog.MessageDialog;
import com.ixlaren.secretary.util.AssetUtils;
import com.ixlaren.secretary.util.DocumentOpener;
import com.ixlaren.secretary.util.ExtensionChecker;
import com.ixlaren.secretary.util.FileUtils;
import com.ixlaren.secretary.util.ToastUtils;
import com.ixlaren.secretary.util.net.NetworkUtils;
import com.ixlaren.secretary.util.net.SharedHttpClient;
import com.ixlaren.secretary.webspread.PDFViewActivity;
import com.ixlaren.secretary.webspread.download.DownloadInfo;
import com.ixlaren.secretary.webspread.permission.PermissionHelper;
import com.ixlaren.secretary.webspread.permission.PermissionHelper.PermissionCallback;
import com.ixlaren.secretary.webspread.executor.ExecutorHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownloadManager implements MessageCallback {

    /**
     * The single shared manager, created lazily in getInstance under the class lock.
     */
    private static DownloadManager instance;

    /**
     * Each caller's context replaces the one kept before, so it must be a BaseActivity for loading
     * and progress updates to show.
     */
    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(context);
                }
            }
        }
        instance.context = context;
        return instance;
    }

    private Context context;

    /**
     * True while a transfer runs. startDownload sets it, and cancel, resetView and a finished
     * download clear it. The read loop checks it after each chunk, so clearing it from another
     * thread stops the transfer.
     */
    private boolean downloading;

    /**
     * The last percent computed by the read loop, from bytes read over content length.
     */
    private int progress;

    /**
     * The ".tem" file path of the current attempt, or null when there is none. cancel() deletes
     * whatever this names.
     */
    private String tempPath;

    /**
     * Maps a MIME type to the extension used when the URL gives none. The map is static but only
     * the constructor fills it, so it stays empty until the first getInstance call. The OpenXML
     * document, presentation and sheet types map to the same extensions as the older formats.
     */
    public static HashMap<String, String> mimeExtensions = new HashMap<>();

    /**
     * Holds the confirmation prompt built by download(). While it is showing, further download()
     * calls build no second prompt.
     */
    private MessageDialog progressDialog;

    private DownloadManager(Context context) {
        mimeExtensions.put("application/msword", "doc");
        mimeExtensions.put("text/html", "html");
        mimeExtensions.put("image/jpe", "jpg");
        mimeExtensions.put("image/jpeg", "jpg");
        mimeExtensions.put("image/jpg", "jpg");
        mimeExtensions.put("application/x-javascript", "js");
        mimeExtensions.put("audio/mpeg", "mp3");
        mimeExtensions.put("application/vnd.ms-powerpoint", "ppt");
        mimeExtensions.put("audio/x-wav", "wav");
        mimeExtensions.put("application/vnd.ms-excel", "xls");
        mimeExtensions.put("application/zip", "zip");
        mimeExtensions.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "doc");
        mimeExtensions.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "ppt");
        mimeExtensions.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xls");
        this.context = context;
    }

    /**
     * Asks for the CALL_PHONE permission with the call rationale text, and once it is granted
     * dials at once through ACTION_CALL with a tel: URI. Denial or a trip to settings does
     * nothing.
     */
    public static void callPhone(final String phone, final Context context) {
        PermissionHelper.requestPermissions(context, Manifest.permission.CALL_PHONE, new PermissionCallback() {
            @Override
            public void onGranted() {
                context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
            }

            @Override
            public void onDenied() {
            }

            @Override
            public void onOpenSettings() {
            }
        }, context.getString(R.string.permission_rationale_call));
    }

    /**
     * A file already saved under the name derived from this URL is opened with no network access,
     * so a repeated request for the same URL reuses the first copy.
     */
    public final void download(DownloadInfo downloadInfo) {
        String dir = getDownloadDir();
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        String[] names = buildFileNames(downloadInfo);
        // Must build the path exactly as startDownload does, or finished downloads would not be
        // found here. For example, a URL ending in "/report.pdf" gives the folder, the sanitized
        // URL hash, then ".pdf".
        String path = dir + FileUtils.sanitizeName(names[0]) + "." + FileUtils.sanitizeName(names[1]);
        if (new File(path).exists()) {
            open(path);
        } else {
            // network type 4 downloads right away, any other asks for confirmation first
            if (4 != NetworkUtils.getNetworkType(this.context)) {
                if (!(this.progressDialog != null && this.progressDialog.isShowing())) {
                    String size;
                    this.progressDialog = new MessageDialog(this.context, "", "");
                    this.progressDialog.setTitle(this.context.getResources().getString(R.string.download_remind));
                    // Each step divides by the next power of 1024. For example, 1536 gives 1536 /
                    // 1024.0 = 1.5, which goes to formatOneDecimal and gets "KB". A negative size
                    // shows "1B", and sizes of 1099511627776 bytes or more show the raw byte
                    // count.
                    if (downloadInfo.size >= 0) {
                        if (downloadInfo.size < 1024) {
                            size = downloadInfo.size + "B";
                        } else if (downloadInfo.size < 1048576) {
                            size = AssetUtils.formatOneDecimal(downloadInfo.size / 1024.0d) + "KB";
                        } else if (downloadInfo.size < 1073741824) {
                            size = AssetUtils.formatOneDecimal(downloadInfo.size / 1048576.0d) + "M";
                        } else if (downloadInfo.size < 1099511627776L) {
                            size = AssetUtils.formatOneDecimal(downloadInfo.size / 1073741824.0d) + "G";
                        } else {
                            size = String.valueOf(downloadInfo.size);
                        }
                    } else {
                        size = "1B";
                    }
                    this.progressDialog.setMessage(this.context.getResources().getString(R.string.download_size, size));
                    this.progressDialog.disableCancel();
                    // Confirming calls startDownload with this same info.
                    this.progressDialog.setPositiveButton(this.context.getResources().getString(R.string.sure), new DownloadConfirmListener(this, downloadInfo));
                    this.progressDialog.setNegativeButton(this.context.getResources().getString(R.string.cancel), new DownloadCancelListener(this));
                    this.progressDialog.show();
                }
            } else {
                startDownload(downloadInfo);
            }
        }
    }

    /**
     * Package-private so the confirm listener can call it. The context must be a BaseActivity
     * here, because the cast is unchecked.
     */
    final void startDownload(final DownloadInfo downloadInfo) {
        // Set before the task is submitted, so a cancel() that arrives while the task waits in the
        // executor makes the read loop stop at its first chunk.
        this.downloading = true;
        BaseActivity activity = (BaseActivity) this.context;
        if (activity != null && !activity.isFinishing()) {
            activity.showLoading();
        }
        // Shows "0%" as loading text once handleMessage receives it.
        publishProgress(0);
        ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                // The folder and file name are derived the same way as in download(), so a later
                // download() call finds the saved file.
                String downloadDir = DownloadManager.getDownloadDir();
                File file = new File(downloadDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                String[] names = DownloadManager.buildFileNames(downloadInfo);
                String localFilePath = downloadDir + FileUtils.sanitizeName(names[0]) + "." + FileUtils.sanitizeName(names[1]);
                int retryTimes = 0;
                while (true) {
                    FileOutputStream fos = null;
                    try {
                        // Up to 3 attempts; a completed download ends the task.
                        if (retryTimes >= 3) {
                            break;
                        }
                        // Each attempt starts from an empty temp file, and any leftover from a
                        // failed try is deleted first.
                        DownloadManager.this.tempPath = localFilePath + ".tem";
                        FileUtils.deleteFile(new File(DownloadManager.this.tempPath));
                        File tempFile = new File(DownloadManager.this.tempPath);
                        fos = new FileOutputStream(tempFile);
                        HttpClient client = SharedHttpClient.getInstance();
                        // HttpGet parses the string as a URI, which rejects raw braces, so they
                        // are percent-encoded first; other characters pass unchanged.
                        String downloadUrl = downloadInfo.url.replaceAll("\\{", "%7B").replaceAll("\\}", "%7D");
                        HttpGet get = new HttpGet(downloadUrl);
                        HttpResponse response = client.execute(get);
                        HttpEntity entity = response.getEntity();
                        if (entity != null && response.getStatusLine().getStatusCode() == 200) {
                            long length = entity.getContentLength();
                            InputStream is = entity.getContent();
                            int total = 0;
                            byte[] buf = new byte[8192];
                            int count = 0;
                            while (true) {
                                count = is.read(buf);
                                if (count == -1) {
                                    is.close();
                                    String tempFileName = DownloadManager.this.tempPath;
                                    // Cleared before the rename, so cancel() no longer treats this
                                    // attempt as unfinished.
                                    DownloadManager.this.tempPath = null;
                                    FileUtils.renameFile(tempFileName, localFilePath);
                                    // The finished file opens at once from the worker, and open()
                                    // also resets the loading view.
                                    open(localFilePath);
                                    break;
                                }
                                // cancel() clears downloading from another thread; the file and the
                                // connection are released, the partial temp file is removed and the
                                // task ends.
                                if (!DownloadManager.this.downloading) {
                                    fos.close();
                                    get.abort();
                                    FileUtils.deleteFile(tempFile);
                                    return;
                                }
                                fos.write(buf, 0, count);
                                total += count;
                                // With length unknown (-1) no percent is shown; the 100L keeps
                                // total*100 in long range.
                                if (length > 0) {
                                    // Example: 8192 of 20000 bytes gives 819200 / 20000 = 40
                                    // percent, truncated toward zero.
                                    DownloadManager.this.progress = (int) (total * 100L / length);
                                    DownloadManager.this.publishProgress(DownloadManager.this.progress);
                                }
                                Thread.sleep(1);
                            }
                        } else {
                            // Any other answer fails this attempt like a network error does;
                            // aborting frees the shared client's single connection for the next try.
                            fos.close();
                            get.abort();
                            throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
                        }
                        // Reached only when the read loop ends normally. Clearing the flag and
                        // returning skips the remaining attempts.
                        fos.close();
                        DownloadManager.this.downloading = false;
                        return;
                    } catch (Exception e) {
                        try {
                            if (fos != null) fos.close();
                        } catch (IOException ignore) {
                        }
                        // Only the final attempt's failure resets the view, clears the temp file
                        // and, unless the download was stopped, shows the network error; earlier
                        // failures retry silently.
                        if (retryTimes >= 2) {
                            boolean isCancel = DownloadManager.this.downloading;
                            DownloadManager.this.resetView();
                            DownloadManager.this.cancel();
                            if (isCancel) {
                                MessageDispatcher.getInstance(DownloadManager.this).sendEmptyMessage(1);
                            }
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                    // Counts a failed attempt. Attempts 0, 1 and 2 run, and on the fourth pass the
                    // check at the loop's top ends the task.
                    retryTimes++;
                }
            }
        });
    }

    /**
     * Opens a local file. PDFs go to PDFViewActivity through the "pdf_path" extra, and every other
     * type goes to DocumentOpener. The loading view is reset and the downloading flag cleared
     * first.
     */
    public final void open(String filePath) {
        resetView();
        String docExtension = FileUtils.getFileExtension(filePath);
        if (ExtensionChecker.matches("pdf", docExtension)) {
            Intent intent = new Intent(this.context, PDFViewActivity.class);
            intent.putExtra("pdf_path", filePath);
            this.context.startActivity(intent);
            return;
        }
        new DocumentOpener(this.context).openFile(filePath);
    }

    /**
     * Sends message 327 with null text to clear the loading text, clears the downloading flag, and
     * hides loading when the context is a BaseActivity.
     */
    private void resetView() {
        Message message = Message.obtain();
        message.what = 327;
        message.obj = null;
        MessageDispatcher.getInstance(this).sendMessage(message);
        this.downloading = false;
        if (this.context != null && (this.context instanceof BaseActivity)) {
            ((BaseActivity) this.context).hideLoading();
        }
    }

    private void publishProgress(int progress) {
        Message message = Message.obtain();
        // 326 carries the percent as an Integer; handleMessage unboxes it.
        message.what = 326;
        message.obj = Integer.valueOf(progress);
        MessageDispatcher.getInstance(this).sendMessage(message);
    }

    /**
     * Stops a running transfer by clearing the flag the read loop polls, and deletes the current
     * attempt's temp file, if any.
     */
    public final void cancel() {
        this.downloading = false;
        if (this.tempPath != null) {
            FileUtils.deleteFile(new File(this.tempPath));
            this.tempPath = null;
        }
    }

    /**
     * Handles messages sent through MessageDispatcher. Code 1 shows a network-error toast for two
     * seconds, 326 writes the percent as loading text, and 327 sets the loading text from the
     * message object; other codes are ignored. UI changes happen only when the current context is
     * a BaseActivity.
     */
    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                ToastUtils.show("网络异常，请稍后重试", 2000);
                return;
            case 326:
                int progress = (Integer) message.obj;
                if (this.context != null && (this.context instanceof BaseActivity)) {
                    ((BaseActivity) this.context).setLoadingText(progress + "%");
                    return;
                }
                return;
            case 327:
                if (this.context != null && (this.context instanceof BaseActivity)) {
                    ((BaseActivity) this.context).setLoadingText((String) message.obj);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static String getDownloadDir() {
        // A fixed folder under the external storage root. The trailing slash lets callers append
        // the file name directly.
        return Environment.getExternalStorageDirectory() + "/wind/attechment/";
    }

    private static String getExtension(String mimeType) {
        // An unmapped or null MIME type falls back to "unknow"; HashMap accepts a lookup with a
        // null key.
        return mimeExtensions.get(mimeType) == null ? "unknow" : mimeExtensions.get(mimeType);
    }

    /**
     * Returns {base name, extension} from the URL's last path segment, using the URL hash as the
     * base where the segment gives none. For example, ".../report.pdf" gives {hash, "pdf"},
     * ".../report" gives {"report", MIME extension}, and ".../report." gives {hash + "report",
     * MIME extension}. A URL ending in "/", or with no "/", gives {hash, MIME extension}. hashCode
     * may be negative, giving a base such as "-12345".
     */
    private static String[] buildFileNames(DownloadInfo downloadInfo) {
        String url = downloadInfo.url;
        String mimeType = downloadInfo.mimeType;
        String[] fileNames = new String[2];
        fileNames[0] = String.valueOf(url.hashCode());
        int index = url.lastIndexOf("/");
        if (index < 0) {
            fileNames[1] = getExtension(mimeType);
        } else {
            String pathValue = url.substring(index + 1);
            if (TextUtils.isEmpty(pathValue)) {
                fileNames[1] = getExtension(mimeType);
            } else {
                int pointIndex = pathValue.lastIndexOf(".");
                if (pointIndex >= 0) {
                    String fullName = pathValue.substring(0, pointIndex);
                    String suffName = pathValue.substring(pointIndex + 1);
                    if (TextUtils.isEmpty(fullName) && TextUtils.isEmpty(suffName)) {
                        fileNames[1] = getExtension(mimeType);
                    } else if (TextUtils.isEmpty(suffName)) {
                        fileNames[0] = fileNames[0] + fullName;
                        fileNames[1] = getExtension(mimeType);
                    } else {
                        fileNames[1] = suffName;
                    }
                } else {
                    fileNames[0] = pathValue;
                    fileNames[1] = getExtension(mimeType);
                }
            }
        }
        return fileNames;
    }
}
