/*
 * Starts activities for result under request codes it hands out itself and keeps one callback per
 * code. BaseActivity.onActivityResult passes each returning code back here, which removes and runs
 * the matching callback. Only the code is relayed, so a callback learns that the screen returned
 * but not its result code or data.
 */
package com.ixlaren.secretary.activityresult;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.ixlaren.secretary.webspread.permission.PermissionHelper;

/**
 * 启动一个界面并在它返回时回调；结果经BaseActivity.onActivityResult送回
 */
public final class ActivityResultManager {

    private static final ActivityResultManager instance = new ActivityResultManager();

    /**
     * Request codes cycle from this value up to 0xFFFF.
     */
    private static final int BASE_REQUEST_CODE = 0x7100;

    private final SparseArray<ResultCallback> callbacks = new SparseArray<ResultCallback>();

    private int nextRequestCode = BASE_REQUEST_CODE;

    private ActivityResultManager() {
    }

    public static ActivityResultManager getInstance() {
        return instance;
    }

    /**
     * @param caller Activity或Fragment，结果回到它所在的Activity
     */
    public synchronized void startForResult(Object caller, Intent intent, ResultCallback callback) {
        // When no Activity can be found for caller, nothing is started and the callback is
        // dropped.
        Activity activity = PermissionHelper.getActivity(caller);
        if (activity == null) {
            return;
        }
        int requestCode = nextRequestCode++;
        // After 0xFFFF has been issued the counter reads 0x10000 and wraps back to 0x7100; a code
        // still pending from a full cycle earlier would have its callback replaced by put.
        if (nextRequestCode > 0xFFFF) {
            nextRequestCode = BASE_REQUEST_CODE;
        }
        callbacks.put(requestCode, callback);
        activity.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode) {
        ResultCallback callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
            callbacks.remove(requestCode);
        }
        // The callback runs outside the lock, so it may start another screen. Unknown or already
        // handled codes do nothing.
        if (callback != null) {
            callback.onResult();
        }
    }
}
