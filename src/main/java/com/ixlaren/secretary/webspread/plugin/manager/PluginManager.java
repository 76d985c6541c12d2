/*
 * Manages the single H5 plugin "dist" that the main screen loads. checkUpdate asks the plugin
 * server on a background executor, then on the main thread opens the update page or starts a
 * silent update, depending on the forced flag and the remind postponement. updatePlugin downloads
 * to a temp file, checks and extracts it over the installed copy, keeps the package and writes
 * plugin_info.json. getSavedPluginInfo reads that file back for version checks and recovery.
 * Remind postponement and cancel counts live in PrefsHelper, and lastUpdateInfo carries the
 * offered version from checkUpdate to updatePlugin.
 */
package com.ixlaren.secretary.webspread.plugin.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.config2.AppConfig;
import com.ixlaren.secretary.plugin.PluginUuidStore;
import com.ixlaren.secretary.util.FileUtils;
import com.ixlaren.secretary.util.PrefsHelper;
import com.ixlaren.secretary.util.net.JsonUtils;
import com.ixlaren.secretary.util.net.NetworkUtils;
import com.ixlaren.secretary.webspread.PluginUpdateActivity;
import com.ixlaren.secretary.webspread.PluginUpdateService;
import com.ixlaren.secretary.webspread.callback2.ListCallback;
import com.ixlaren.secretary.webspread.executor.ExecutorHolder;
import com.ixlaren.secretary.webspread.model.PluginInfo;
import com.ixlaren.secretary.webspread.model.PluginUpdateInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * H5插件的检查更新、下载安装、恢复和提醒状态。插件安装在应用私有目录plugin/下，
 * 每个插件一个以pluginId命名的文件夹，入口为其中的index.html。
 * 更新过程通过Handler发送：13539进度(Float百分比)，13540正在解压，13541下载失败，
 * 13542解压失败，13543 MD5校验失败，13544非约定的插件文件。
 */
public final class PluginManager {

    private static final PluginManager instance = new PluginManager();

    private static final String PLUGIN_ID = "dist";
    private static final String PLUGIN_PAGE = "index.html";
    private static final String KEY_CANCEL_TIMES = "plugin_cancel_times";
    private static final String KEY_REMIND_DAY = "plugin_remind_day";
    /**
     * Milliseconds in a day, used to turn the current time into a local day number.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * One-shot callbacks keyed by plugin ID; updatePlugin removes an entry when it reports, and
     * registering again for the same ID replaces the earlier one.
     */
    private final Map<String, ListCallback> callbacks = Collections.synchronizedMap(new HashMap<String, ListCallback>());

    /**
     * Only the connect timeout is set; reads use the client's default.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * 最近一次检查到的更新，更新页面不传版本号，安装时从这里取
     */
    private PluginUpdateInfo lastUpdateInfo;

    private PluginManager() {
    }

    public static PluginManager getInstance() {
        return instance;
    }

    private File getPluginRoot() {
        return new File(BaseApplication.appContext.getFilesDir(), "plugin");
    }

    /**
     * @return 已安装插件页面的路径
     */
    public String getPluginPath() {
        // Resolves to files/plugin/dist/index.html in the app's private storage.
        return new File(getPluginRoot(), PLUGIN_ID + File.separator + PLUGIN_PAGE).getPath();
    }

    private File getInfoFile() {
        return new File(getPluginRoot(), "plugin_info.json");
    }

    /**
     * 向插件服务器查询新版本。强制更新和可选更新打开更新页面，none在后台更新；
     * 可选更新在推迟提醒期间不再提示，除非是用户主动检查
     *
     * @param userRequested true:页面发起的检查
     */
    public void checkUpdate(final Context context, final boolean userRequested) {
        // An offline check ends here with no message and no page.
        if (!NetworkUtils.isNetworkConnected()) {
            return;
        }
        ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                PluginInfo saved = getSavedPluginInfo();
                // Null when nothing is installed or the info file cannot be read, so any offered
                // version then counts as new.
                final String installedVersion = saved == null ? null : saved.pluginVersion;
                HttpUrl url = HttpUrl.parse(AppConfig.pluginServer + "update.do").newBuilder()
                        .addQueryParameter("pluginId", PLUGIN_ID)
                        .addQueryParameter("version", installedVersion)
                        .build();
                final PluginUpdateInfo info;
                try {
                    Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
                    try {
                        info = response.isSuccessful() ? JsonUtils.fromJson(response.body().string(), PluginUpdateInfo.class) : null;
                    } finally {
                        response.close();
                    }
                } catch (Exception e) {
                    return;
                }
                // A failed request, an unparsable reply, an empty version, or a version equal to
                // the installed one all end the check silently.
                if (info == null || TextUtils.isEmpty(info.version) || info.version.equals(installedVersion)) {
                    return;
                }
                // Kept for updatePlugin, which may be called without a version and takes it from
                // here.
                lastUpdateInfo = info;
                // The decision runs on the main thread because it may start an activity or a
                // service.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (PluginUpdateInfo.FORCED_TRUE.equals(info.forced)) {
                            openUpdatePage(context, info);
                        } else if (PluginUpdateInfo.FORCED_FLASE.equals(info.forced)) {
                            if (userRequested || !isRemindPostponed()) {
                                openUpdatePage(context, info);
                            }
                        } else if (PluginUpdateInfo.FORCED_NONE.equals(info.forced)) {
                            // Values of forced that match none of the three constants do nothing.
                            PluginUpdateService.start(context, info.updateurl, info.md5, info.filesize, info.version);
                        }
                    }
                });
            }
        });
    }

    private void openUpdatePage(Context context, PluginUpdateInfo info) {
        Intent intent = new Intent(context, PluginUpdateActivity.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("key_plugin_url", info.updateurl);
        intent.putExtra("key_plugin_update_flag", info.forced);
        intent.putExtra("key_plugin_md5", info.md5);
        intent.putExtra("key_plugin_size", info.filesize);
        context.startActivity(intent);
    }

    public void registerCallback(String pluginId, ListCallback callback) {
        callbacks.put(pluginId, callback);
    }

    /**
     * 下载、校验并解压插件，覆盖已安装的插件。在调用者的线程中执行。
     * 成功后保存插件信息，并通知registerCallback登记的回调：先onSuccess(完成的插件)，再onFailure(失败的插件)
     *
     * @param handler 接收进度与错误消息，可以为null
     * @return 是否更新成功
     */
    public boolean updatePlugin(PluginInfo info, Handler handler) {
        File root = getPluginRoot();
        // Makes sure plugin/ exists before the temp file is created in it.
        root.mkdirs();
        // The download goes to <pluginId>.zip.tmp; the <pluginId>.zip name is used only after
        // extraction succeeds.
        File temp = new File(root, info.pluginId + ".zip.tmp");
        File zip = new File(root, info.pluginId + ".zip");
        if (!download(info, temp, handler)) {
            temp.delete();
            send(handler, 13541, null);
            return false;
        }
        // The value from the a.a.a call on the temp file is compared with info.md5 through
        // isMd5Match, so an empty expected value fails unless skipCheckMD5 is set.
        if (!info.skipCheckMD5 && !isMd5Match(info.md5, com.alipay.share.sdk.openapi.a.a.a(temp))) {
            temp.delete();
            send(handler, 13543, null);
            return false;
        }
        // Rejects an archive lacking <pluginId>/index.html before anything is extracted, so a
        // wrong package never touches the installed files.
        if (!holdsPlugin(temp, info.pluginId)) {
            temp.delete();
            send(handler, 13544, null);
            return false;
        }
        send(handler, 13540, null);
        // Extraction writes straight into plugin/, replacing files of the same name.
        if (!unzip(temp, root)) {
            send(handler, 13542, null);
            return false;
        }
        // The kept package lets SplashActivity and cleanupPlugin restore the page later.
        FileUtils.renameFile(temp.getPath(), zip.getPath());
        info.pluginZipPath = zip.getPath();
        // The stored md5 is recomputed from the kept package with the same a.a.a call used for the
        // check.
        info.md5 = com.alipay.share.sdk.openapi.a.a.a(zip);
        PluginUpdateInfo offered = lastUpdateInfo;
        // The offered version is copied only when this download is the URL that checkUpdate
        // returned, so an unrelated download is not stamped with it.
        if (info.pluginVersion == null && offered != null && TextUtils.equals(offered.updateurl, info.url)) {
            info.pluginVersion = offered.version;
        }
        // A failure writing plugin_info.json is only printed and the method still reports success;
        // getSavedPluginInfo may then return older info or null.
        try {
            OutputStream out = new FileOutputStream(getInfoFile());
            out.write(JSON.toJSONString(info).getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removed before calling, so a registered callback hears about one update only; it gets
        // this plugin as done and an empty failure list.
        ListCallback callback = callbacks.remove(info.pluginId);
        if (callback != null) {
            callback.onSuccess(Collections.singletonList(info.pluginId));
            callback.onFailure(new ArrayList<String>());
        }
        return true;
    }

    private boolean download(PluginInfo info, File target, Handler handler) {
        try {
            Response response = httpClient.newCall(new Request.Builder().url(info.url).build()).execute();
            try {
                if (!response.isSuccessful()) {
                    return false;
                }
                ResponseBody body = response.body();
                // Uses Content-Length when the server sends one, else the size from the update
                // info; when neither is positive, no progress is sent.
                long total = body.contentLength() > 0 ? body.contentLength() : info.filesize;
                InputStream in = body.byteStream();
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastPercent = -1;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        // A message goes out only when the whole-number percent changes. For a
                        // 200000-byte file, the first 8192-byte read gives 4 and sends 4.096. min
                        // caps the value at 100 if more bytes arrive than expected.
                        if (total > 0 && (int) (done * 100 / total) != lastPercent) {
                            lastPercent = (int) (done * 100 / total);
                            send(handler, 13539, Math.min(100f, done * 100f / total));
                        }
                    }
                } finally {
                    out.close();
                }
                return true;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            // Non-2xx replies and any I/O error return false; updatePlugin then deletes the
            // partial file.
            return false;
        }
    }

    /**
     * A null handler turns every progress and error report into a no-op.
     */
    private static void send(Handler handler, int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /**
     * 插件包中必须有以插件ID命名的文件夹及其入口页面
     */
    private static boolean holdsPlugin(File zip, String pluginId) {
        try {
            ZipFile zipFile = new ZipFile(zip);
            try {
                // Zip entry names use '/', so for pluginId dist this looks for dist/index.html.
                return zipFile.getEntry(pluginId + "/" + PLUGIN_PAGE) != null;
            } finally {
                zipFile.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Entries are written under directory by their stored names, so dist/index.html lands at
     * plugin/dist/index.html. Any exception returns false, with earlier entries already written.
     */
    private static boolean unzip(File zip, File directory) {
        try {
            ZipFile zipFile = new ZipFile(zip);
            try {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                byte[] buffer = new byte[8192];
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File file = new File(directory, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Creates parent folders for archives that list files without separate
                    // directory entries.
                    file.getParentFile().mkdirs();
                    InputStream in = zipFile.getInputStream(entry);
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                }
                return true;
            } finally {
                zipFile.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return 最近一次安装成功的插件信息，没有时为null
     */
    public PluginInfo getSavedPluginInfo() {
        File file = getInfoFile();
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
            in.close();
            // A missing file, a read error and a parse failure all give null.
            return JsonUtils.fromJson(text.toString("UTF-8"), PluginInfo.class);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isMd5Match(String expected, String actual) {
        // Case-insensitive, so "ABC" matches "abc"; an empty expected value never matches.
        return !TextUtils.isEmpty(expected) && expected.equalsIgnoreCase(actual);
    }

    /**
     * 用保存的插件包恢复已安装的插件
     */
    public void cleanupPlugin(PluginInfo info, String zipPath) {
        // Deletes the plugin's folder first so files absent from the package do not linger, then
        // extracts the package back into plugin/; an extraction failure is not reported.
        File root = getPluginRoot();
        FileUtils.deleteRecursively(new File(root, info.pluginId));
        unzip(new File(zipPath), root);
    }

    public int getCancelTimes() {
        return PrefsHelper.getInstance().getInt(KEY_CANCEL_TIMES);
    }

    /**
     * Adds one to the stored count; resetRemindState sets it back to 0.
     */
    public void incrementCancelTimes() {
        PrefsHelper.getInstance().putInt(KEY_CANCEL_TIMES, getCancelTimes() + 1);
    }

    /**
     * 可选更新在今后days天内不再提醒
     */
    public void postponeRemind(int days) {
        // Stores the first local day on which reminders return. Postponing 3 days on day 101
        // stores 104, so reminders stay off on days 101 to 103 and show again on day 104.
        PrefsHelper.getInstance().putInt(KEY_REMIND_DAY, today() + days);
    }

    public void resetRemindState() {
        PrefsHelper.getInstance().putInt(KEY_CANCEL_TIMES, 0);
        // A remind day of 0 is never above today, so reminders resume at once.
        PrefsHelper.getInstance().putInt(KEY_REMIND_DAY, 0);
    }

    private boolean isRemindPostponed() {
        return today() < PrefsHelper.getInstance().getInt(KEY_REMIND_DAY);
    }

    private static int today() {
        long now = System.currentTimeMillis();
        // Adds the default zone's offset before dividing so the number changes at local midnight:
        // 20:00 UTC on day 100 at +8 hours becomes 04:00 of day 101.
        return (int) ((now + TimeZone.getDefault().getOffset(now)) / DAY_MILLIS);
    }

    public boolean isWxInfoSubmitted(String unionid) {
        // One preference flag per unionid, set to 1 by submitWxInfo after a successful post.
        return PrefsHelper.getInstance().getInt("wx_info_" + unionid) == 1;
    }

    /**
     * 把微信unionid提交给插件服务器，成功后记住，不再重复提交
     */
    public void submitWxInfo(Handler handler, final String unionid) {
        ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Posts the plugin ID, the unionid and the stored page user ID as a form, on the
                // background executor.
                FormBody body = new FormBody.Builder()
                        .add("pluginId", PLUGIN_ID)
                        .add("unionid", unionid)
                        .add("uuid", PluginUuidStore.getInstance().getUuid())
                        .build();
                Request request = new Request.Builder().url(AppConfig.pluginServer + "wxinfo.do").post(body).build();
                try {
                    Response response = httpClient.newCall(request).execute();
                    // Only a 2xx reply marks the unionid as submitted; a failure is printed and
                    // leaves it unmarked, so a later call sends it again.
                    if (response.isSuccessful()) {
                        PrefsHelper.getInstance().putInt("wx_info_" + unionid, 1);
                    }
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
