/*
 * Downloads and installs the plugin with id "dist" once the user confirms, and shows its progress
 * on screen. onCreate reads the URL, MD5, size and update flag from the launching intent, then
 * shows either a single update button (flag "true") or a cancel/confirm pair. Either confirm path
 * calls startUpdate, which locks the buttons, registers a result callback with PluginManager and
 * runs PluginManager.updatePlugin on a shared executor. The manager reports back through
 * messageHandler, whose codes either move the progress display or route to showError, which
 * re-enables the buttons for a retry. goBack is ignored while an update runs; otherwise it offers
 * to close the app or records a postponement.
 */
package com.ixlaren.secretary.webspread;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlaren.secretary.PbcMainActivity;
import com.ixlaren.secretary.R;
import com.ixlaren.secretary.base.BaseActivity;
import com.ixlaren.secretary.base.BaseApplication;
import com.ixlaren.secretary.util.ToastUtils;
import com.ixlaren.secretary.util.net.NetworkUtils;
import com.ixlaren.secretary.webspread.executor.ExecutorHolder;
import com.ixlaren.secretary.webspread.model.PluginInfo;
import com.ixlaren.secretary.webspread.callback2.ListCallback;
import com.ixlaren.secretary.webspread.plugin.manager.PluginManager;

import java.util.List;

public class PluginUpdateActivity extends BaseActivity {

    private String pluginUrl;

    private String pluginMd5;

    private long pluginSize;

    /**
     * Compared against the literal "true"; any other value, including null when the extra is
     * missing, selects the optional-update layout with cancel and confirm.
     */
    String updateFlag;

    private ProgressBar progressBar;

    TextView statusText;

    TextView progressText;

    Button updateButton;

    LinearLayout buttonLayout;

    Button cancelButton;

    Button sureButton;

    /**
     * Shared by all three buttons; the confirm button and the single update button both call
     * startUpdate, so either layout leads to the same path.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.plugin_update_cancel:
                    goBack();
                    break;
                case R.id.plugin_update_sure:
                case R.id.plugin_update_btn:
                    startUpdate();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created without an explicit Looper while the activity is built, so its messages run on that
     * thread; it is passed to PluginManager.updatePlugin, which posts status codes here from the
     * background update.
     */
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 13537 || msg.what == 13538) {
                // no UI change for these states
            } else if (msg.what == 13539) {
                // The payload for this code must be a Float; the int cast truncates, so 99.7 shows
                // as 99% and only a value of at least 100.0 switches the text to the completed
                // colour below.
                float progress = (Float) msg.obj;
                int intProgress = (int) progress;
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                statusText.setText("正在升级...");
                statusText.setGravity(Gravity.LEFT);
                progressText.setText(intProgress + "%");
                if (intProgress >= 100){
                    progressText.setTextColor(Color.parseColor("#b71b1c"));
                }
                progressBar.setProgress(intProgress);
            } else if (msg.what == 13540) {
                statusText.setText("正在解压");
            } else if (msg.what == 13541) {
                // Each failure code from 13541 to 13544 maps to its own text in getErrorMessage;
                // showError then restores the buttons so the user can retry.
                showError(getErrorMessage(13541));
            } else if (msg.what == 13542) {
                showError(getErrorMessage(13542));
            } else if (msg.what == 13543) {
                showError(getErrorMessage(13543));
            } else if (msg.what == 13544) {
                showError(getErrorMessage(13544));
            }
        }
    };

    /**
     * Posted on messageHandler one second after the completion text is shown; finishing after
     * starting PbcMainActivity removes this screen from the back stack.
     */
    Runnable jumpToMain = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(PluginUpdateActivity.this, PbcMainActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Any unlisted code falls back to a generic failure text, so a caller passing another code
     * still gets a message.
     */
    private static String getErrorMessage(int errorCode) {
        String message;
        switch (errorCode) {
            case 13541:
                message = "下载失败...";
                break;
            case 13542:
                message = "解压失败...";
                break;
            case 13543:
                message = "MD5校验失败...";
                break;
            case 13544:
                message = "非约定的插件文件";
                break;
            default:
                message = "升级失败";
                break;
        }
        return message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_pluin_update);
        hideTitleBar();

        progressBar = (ProgressBar) findViewById(R.id.plugin_update_progress);
        statusText = (TextView) findViewById(R.id.plugin_update_txt);
        progressText = (TextView) findViewById(R.id.plugin_update_progress_txt);
        updateButton = (Button) findViewById(R.id.plugin_update_btn);
        buttonLayout = (LinearLayout) findViewById(R.id.plugin_update_btn_lay);
        cancelButton = (Button) findViewById(R.id.plugin_update_cancel);
        sureButton = (Button) findViewById(R.id.plugin_update_sure);

        Intent intent = getIntent();
        pluginUrl = intent.getStringExtra("key_plugin_url");
        updateFlag = intent.getStringExtra("key_plugin_update_flag");
        pluginMd5 = intent.getStringExtra("key_plugin_md5");
        // A missing size extra becomes 0 and is copied into PluginInfo.filesize unchanged.
        pluginSize = intent.getLongExtra("key_plugin_size", 0);
        // 判断是否是强制升级，显示不同的样式
        if ("true".equals(updateFlag)) {
            buttonLayout.setVisibility(View.GONE);
            updateButton.setVisibility(View.VISIBLE);
        } else {
            buttonLayout.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);
        }

        sureButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        updateButton.setOnClickListener(clickListener);
    }


    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBack() {
        // startUpdate disables both buttons and only showError enables them again, so from the
        // start of an update until an error arrives, back and cancel do nothing.
        if (!updateButton.isEnabled() && !sureButton.isEnabled()) {
            return;
        }
        if ("true".equals(updateFlag)) {
            // For a forced update, confirming finishes every activity, while dismissing the dialog
            // leaves this screen open; there is no path back into the app without updating.
            new AlertDialog.Builder(this).setTitle("提示").setMessage("确定放弃本次升级吗？")
                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BaseApplication.getInstance().finishAllActivities();
                        }
                    }).create().show();
        } else {
            // The postponement depends on how often the user has declined: the first cancel
            // postpones by 1, the second by 7, and from the third on none is set, though the count
            // still grows.
            if (0 == PluginManager.getInstance().getCancelTimes()) {
                PluginManager.getInstance().postponeRemind(1);
            } else if (1 == PluginManager.getInstance().getCancelTimes()) {
                PluginManager.getInstance().postponeRemind(7);
            }
            PluginManager.getInstance().incrementCancelTimes();
            super.goBack();
        }
    }

    /**
     * Wrapped in runOnUiThread so it can be called from any thread; it undoes the locking done by
     * startUpdate, restores the layout that matches the update flag and relabels both confirm
     * buttons as a retry.
     */
    private void showError(final String disp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelButton.setEnabled(true);
                sureButton.setEnabled(true);
                updateButton.setEnabled(true);
                if ("true".equals(updateFlag)) {
                    updateButton.setVisibility(View.VISIBLE);
                    buttonLayout.setVisibility(View.GONE);
                } else {
                    updateButton.setVisibility(View.GONE);
                    buttonLayout.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    sureButton.setVisibility(View.VISIBLE);
                }
                statusText.setTextColor(Color.parseColor("#b71b1c"));
                statusText.setText(disp);
                progressText.setText("");
                sureButton.setText("点击重试");
                updateButton.setText("点击重试");
            }
        });

    }

    /**
     * Without a network it only shows a toast and returns, leaving the buttons enabled and nothing
     * registered.
     */
    private void startUpdate() {
        if (!NetworkUtils.isNetworkConnected()) {
            ToastUtils.show("当前暂无网络，请稍候再试", Toast.LENGTH_SHORT);
            return;
        }
        final PluginInfo info = new PluginInfo();
        info.pluginId = "dist";
        info.url = pluginUrl;
        info.md5 = pluginMd5;
        info.skipCheckMD5 = false;
        info.filesize = pluginSize;
        statusText.setTextColor(Color.parseColor("#273238"));
        progressText.setTextColor(Color.parseColor("#9e9e9e"));
        // Disabling the buttons here is what makes goBack ignore back presses until showError
        // runs.
        cancelButton.setEnabled(false);
        sureButton.setEnabled(false);
        updateButton.setEnabled(false);
        cancelButton.setVisibility(View.INVISIBLE);
        sureButton.setVisibility(View.INVISIBLE);
        updateButton.setVisibility(View.INVISIBLE);
        // Registered before the update is submitted to the executor, so it is already in place for
        // pluginId "dist" when the background work starts.
        PluginManager.getInstance().registerCallback(info.pluginId, new ListCallback() {
            @Override
            public void onSuccess(final List<String> successIds) {
            }

            @Override
            public void onFailure(List<String> failedIds) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the postponement state that goBack recorded, then leaves for the
                        // main screen after the one-second delay of jumpToMain.
                        PluginManager.getInstance().resetRemindState();
                        statusText.setText("更新完成");
                        messageHandler.postDelayed(jumpToMain, 1000);
                    }
                });
            }
        });
        // updatePlugin runs off the main thread; the handler argument is the only route by which
        // progress and errors reach this screen.
        ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                PluginManager.getInstance().updatePlugin(info, messageHandler);
            }
        });
    }
}
