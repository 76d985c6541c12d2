/*
 * Drives recovery of saved plugin data, with every UI update going through a main-thread Handler
 * keyed by message codes. Shortly after onCreate the start request disables the button and, on the
 * shared executor, checks the saved plugin zip against its stored MD5; a match runs cleanupPlugin
 * and shows a dialog that opens PbcMainActivity, while a mismatch posts the MD5 error code. Error
 * codes turn the button into a retry button with red status text, and tapping it runs updatePlugin
 * in NORMAL mode with this handler. The button's enabled state also decides whether back can leave
 * the page.
 */
package com.ixlaren.secretary.webspread;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlaren.secretary.PbcMainActivity;
import com.ixlaren.secretary.R;
import com.ixlaren.secretary.base.BaseActivity;
import com.ixlaren.secretary.webspread.model.PluginInfo;
import com.ixlaren.secretary.webspread.callback2.ListCallback;
import com.ixlaren.secretary.webspread.plugin.manager.PluginManager;
import com.ixlaren.secretary.webspread.executor.ExecutorHolder;

import java.io.File;
import java.util.List;

/**
 * 插件数据恢复页面
 */
public class PluginRecoverActivity extends BaseActivity {
    private ProgressBar progressBar;
    TextView statusText;
    TextView progressText;
    Button actionButton;

    /**
     * Created without a Looper argument, so it is bound to the thread that builds the activity,
     * the main thread; workers post to it and its branches change views directly.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // PLUGIN_START_CLOSE and PLUGIN_START_EXISTS are accepted below but do nothing.
            if (msg.what == R.id.PLUGIN_START_REQ) {
                // Stays disabled until recovery succeeds or fails, so onBackPressed ignores back
                // presses until then.
                actionButton.setEnabled(false);
                ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        PluginInfo savedInfo = PluginManager.getInstance().getSavedPluginInfo();
                        if (savedInfo != null && !TextUtils.isEmpty(savedInfo.pluginZipPath)) {
                            // RECOVER marks this run as data recovery, unlike the NORMAL mode set
                            // by the retry button.
                            savedInfo.pluginAction = PluginInfo.PluginAction.RECOVER;
                            File pluginFile = new File(savedInfo.pluginZipPath);
                            // Cleanup runs only when a stored MD5 exists and matches the zip on
                            // disk; otherwise the MD5 failure shows the retry button.
                            if (!TextUtils.isEmpty(savedInfo.md5) && pluginFile.exists()) {
                                // Hash of the zip as it is now, which isMd5Match compares with the
                                // stored value.
                                String localFileMd5 = com.alipay.share.sdk.openapi.a.a.a(pluginFile);
                                if (PluginManager.getInstance().isMd5Match(savedInfo.md5, localFileMd5)) {
                                    //开始清理恢复数据
                                    PluginManager.getInstance().cleanupPlugin(savedInfo, savedInfo.pluginZipPath);
                                    // Cleanup runs on the worker thread; only the dialog is posted
                                    // to the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            actionButton.setEnabled(true);
                                            // The dialog cannot be cancelled, so the only way on
                                            // is 确定, which opens PbcMainActivity and closes this
                                            // page.
                                            new AlertDialog.Builder(PluginRecoverActivity.this).setTitle("提示").setMessage("数据已恢复").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(PluginRecoverActivity.this, PbcMainActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }).setCancelable(false).create().show();
                                        }
                                    });
                                    // Returning here keeps the MD5 error code below from being
                                    // sent after a success.
                                    return;
                                }
                            }
                            // Reached when the stored MD5 is empty, the zip is missing or the
                            // hashes differ.
                            handler.sendEmptyMessage(13543);
                        }
                    }
                });
            }

            else if (msg.what == R.id.PLUGIN_START_CLOSE) {
            } else if (msg.what == R.id.PLUGIN_START_EXISTS) {
            } else if (msg.what == 13539) {
                // obj must be a Float percentage; the cast truncates, so 42.7 shows "42%" and sets
                // progress 42.
                float progress = (Float) msg.obj;
                int progressVal = (int) progress;
                // The progress bar becomes visible on the first progress message.
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                statusText.setText("正在恢复...");
                statusText.setGravity(Gravity.LEFT);
                progressText.setText(progressVal + "%");
                progressBar.setProgress(progressVal);
            } else if (msg.what == 13540) {
                // Only the status text changes; the percentage stays as it was last set.
                statusText.setText("正在解压");
            }

            //以下为错误处理, 显示重试按钮
            else if (msg.what == 13541) {
                // Codes 13541 to 13544 differ only in the status text (download, unzip, MD5 and
                // unexpected plugin file failures); each re-enables and shows the retry button
                // with red text. The handler already runs on the main thread, so runOnUiThread
                // executes immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        actionButton.setEnabled(true);
                        actionButton.setVisibility(View.VISIBLE);
                        statusText.setTextColor(Color.parseColor("#b71b1c"));
                        statusText.setText("下载失败...");
                        progressText.setText("");
                        actionButton.setText("点击重试");
                    }
                });
            } else if (msg.what == 13542) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //解压失败提示
                        actionButton.setEnabled(true);
                        actionButton.setVisibility(View.VISIBLE);
                        statusText.setTextColor(Color.parseColor("#b71b1c"));
                        statusText.setText("解压失败...");
                        progressText.setText("");
                        actionButton.setText("点击重试");
                    }
                });
            } else if (msg.what == 13543) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        actionButton.setEnabled(true);
                        actionButton.setVisibility(View.VISIBLE);
                        statusText.setTextColor(Color.parseColor("#b71b1c"));
                        statusText.setText("MD5校验失败...");
                        progressText.setText("");
                        actionButton.setText("点击重试");
                    }
                });
            } else if (msg.what == 13544) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        actionButton.setEnabled(true);
                        actionButton.setVisibility(View.VISIBLE);
                        statusText.setTextColor(Color.parseColor("#b71b1c"));
                        statusText.setText("非约定的插件文件");
                        progressText.setText("");
                        actionButton.setText("点击重试");
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_pluin_recover);

        progressBar = (ProgressBar) findViewById(R.id.plugin_update_progress);
        statusText = (TextView) findViewById(R.id.plugin_update_txt);
        progressText = (TextView) findViewById(R.id.plugin_update_progress_txt);
        actionButton = (Button) findViewById(R.id.plugin_update_btn);

        // Delivered at least 100 ms later, after onCreate returns, so the views above are bound
        // and the click listener below is in place first.
        handler.sendEmptyMessageDelayed(R.id.PLUGIN_START_REQ, 100);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays disabled until an error code or onFailure re-enables it, so taps cannot
                // start a second update meanwhile.
                actionButton.setEnabled(false);
                // Resets the red error colour back to grey.
                statusText.setTextColor(Color.parseColor("#666666"));
                ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        PluginInfo savedInfo = PluginManager.getInstance().getSavedPluginInfo();
                        savedInfo.pluginAction = PluginInfo.PluginAction.NORMAL;
                        // The callback is registered under the plugin's id; onSuccess does
                        // nothing, and onFailure re-enables the button and shows the same
                        // completion dialog as a successful recovery.
                        PluginManager.getInstance().registerCallback(savedInfo.pluginId, new ListCallback() {
                            @Override
                            public void onSuccess(List<String> data) {

                            }

                            @Override
                            public void onFailure(List<String> data) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionButton.setEnabled(true);
                                        new AlertDialog.Builder(PluginRecoverActivity.this).setTitle("提示").setMessage("数据已恢复").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(PluginRecoverActivity.this, PbcMainActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }).setCancelable(false).create().show();
                                    }
                                });
                            }
                        });
                        // Receives this handler, whose codes 13539 to 13544 are handled above.
                        PluginManager.getInstance().updatePlugin(savedInfo, handler);
                    }
                });
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly because super is not called; with the button enabled a
        // cancelable dialog asks first, and only 确定 finishes, while dismissing it keeps the page
        // open.
        if(actionButton.isEnabled()){
            new AlertDialog.Builder(this).setTitle("提示").setMessage("确定放弃本次数据恢复？").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   finish();
                }
            }).create().show();
        }
    }
}
