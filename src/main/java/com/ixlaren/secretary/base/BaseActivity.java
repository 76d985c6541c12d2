/*
 * Base class for the app's screens. It wires a title-bar back button whenever content changes and
 * shows a lazily built loading dialog from any thread. It also sets the status-bar colour and icon
 * shade. A main-thread handler sends its messages to the overridable handleMessage. Permission
 * results and activity results are forwarded to PermissionDispatcher and ActivityResultManager,
 * which is how callbacks registered there are reached. onDestroy clears all pending handler work
 * and dismisses the dialog.
 */
package com.ixlaren.secretary.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixlaren.secretary.R;
import com.ixlaren.secretary.activityresult.ActivityResultManager;
import com.ixlaren.secretary.dialog.LoadingDialog;
import com.ixlaren.secretary.util.StatusBarUtils;
import com.ixlaren.secretary.webspread.permission.PermissionDispatcher;

/**
 * 所有界面的基类：加载提示、标题栏、状态栏颜色、延时消息，并把权限和界面返回结果交给对应的管理类
 */
public class BaseActivity extends Activity {

    private LoadingDialog loadingDialog;

    /**
     * Bound to the main looper so sendDelayedMessage and postTask work from any thread; each
     * message goes to the instance handleMessage that subclasses override.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseActivity.this.handleMessage(msg);
        }
    };

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View back = findViewById(R.id.title_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
    }

    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped while finishing so no dialog is shown on a closing window; the dialog is
                // built on first use and reused afterwards.
                if (isFinishing()) {
                    return;
                }
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(BaseActivity.this);
                }
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
        });
    }

    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Has an effect only after showLoading has built the dialog.
     */
    public void setLoadingText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    ((TextView) loadingDialog.findViewById(R.id.progressBar1)).setText(text);
                }
            }
        });
    }

    /**
     * Subclasses override this to change what the back button and SwipeBackActivity's swipe do.
     */
    public void goBack() {
        finish();
    }

    public void hideTitleBar() {
        View titleBar = findViewById(R.id.title_bar);
        if (titleBar != null) {
            titleBar.setVisibility(View.GONE);
        }
    }

    public void setTitleText(String title) {
        TextView titleView = getTitleView();
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public TextView getTitleView() {
        return (TextView) findViewById(R.id.title_text);
    }

    public View getShareLayout() {
        return findViewById(R.id.title_share);
    }

    /**
     * @param color    状态栏颜色
     * @param darkIcon true:状态栏图标为黑色
     */
    public void setStatusBarColor(int color, boolean darkIcon) {
        Window window = getWindow();
        // The bar colour is set only from Android 5.0; below that only the icon shade is
        // attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
        // MIUI有自己的深色图标开关，其它系统在6.0以上使用标准标记
        if (!StatusBarUtils.setStatusBarDarkMode(window, darkIcon) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            // Only the light-status-bar bit is toggled; other visibility flags already set are
            // kept.
            int flags = decorView.getSystemUiVisibility();
            if (darkIcon) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * 子类在setContentView之后初始化自己的标题栏
     */
    protected void initNavigationBar() {
    }

    public void sendDelayedMessage(int what, long delayMillis) {
        handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public void cancelMessages(int what) {
        handler.removeMessages(what);
    }

    public void handleMessage(Message msg) {
    }

    public void postTask(Runnable task) {
        handler.post(task);
    }

    /**
     * Reads the framework's config_showNavigationBar resource; when it is absent getIdentifier
     * returns 0 and the result is false.
     */
    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result goes to the dispatcher whatever its request code.
        PermissionDispatcher.getInstance().onRequestPermissionsResult(permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is passed on; result code and data stop here.
        ActivityResultManager.getInstance().onActivityResult(requestCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending message and posted task, so none of them runs against
        // a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
