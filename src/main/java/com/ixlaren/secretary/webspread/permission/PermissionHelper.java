/*
 * Static helpers around PermissionDispatcher: they resolve the Activity behind an Activity or
 * Fragment, check one permission according to the app's target SDK, and run a complete request
 * flow. requestPermissions registers a PermissionListener whose grant goes straight to the
 * caller's PermissionCallback. On denial it offers a settings dialog through
 * PermissionDispatcher.showSettingsDialog. When the settings screen returns, a ResultCallback
 * re-checks every permission and reports onGranted or onDenied. The target SDK is read from the
 * package manager and cached in a static field.
 */
package com.ixlaren.secretary.webspread.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;

import com.ixlaren.secretary.R;
import com.ixlaren.secretary.activityresult.ResultCallback;

/**
 * @see PermissionDispatcher
 * @see PermissionListener
 */
public final class PermissionHelper {

    /**
     * -1 means not yet read; getTargetSdkVersion replaces it with the value from the package info.
     */
    public static int targetSdkVersion = -1;

    public interface PermissionCallback {

        void onGranted();

        void onDenied();

        void onOpenSettings();
    }

    /**
     * A cached value is returned at once. If the package lookup throws, nothing is cached and -1
     * is returned, so the next call tries the lookup again.
     */
    public static int getTargetSdkVersion(Context context) {
        if (targetSdkVersion != -1) {
            return targetSdkVersion;
        } else {
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return targetSdkVersion;
    }

    /**
     * Below API 23 there are no runtime permissions, so result stays true. On 23+, an app
     * targeting 23+ uses the framework check, while one targeting lower goes through
     * PermissionChecker.
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getTargetSdkVersion(context) >= Build.VERSION_CODES.M) {
                //Target SDK >= API Level 23
                result = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                //Target SDK < API Level 23
                result = PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
            }
        }
        return result;
    }

    /**
     * Get activity from context object
     *
     * @param context object maybe <code>Activity</code>, <code>Fragment</code> or <code>android.app.Fragment</code>
     * @return object of Activity or null for any other object
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Activity getActivity(Object context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof Fragment) {
            return ((Fragment) context).getActivity();
        } else if (context instanceof android.app.Fragment) {
            return ((android.app.Fragment) context).getActivity();
        }
        return null;
    }

    /**
     * Requests the given permissions and reports the outcome through the callback.
     *
     * @param context is an Activity, a Fragment(android.support.v4.app.Fragment) or an android.app.Fragment
     * @param perms is the list of permissions to request/check
     * @param callback is the callback function to deliver events
     * @param message is the text displayed in the settings dialog
     */
    public static void requestPermissions(final Object context, @NonNull final String[] perms, final PermissionCallback callback, final String message) {
        // Runs when the settings screen started from the dialog returns. If all perms are now
        // granted it reports onGranted; otherwise the loop stops at the first missing permission
        // and reports onDenied exactly once. With a null callback nothing is reported.
        final ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void onResult() {
                if (PermissionDispatcher.getInstance().checkPermissions(getActivity(context), perms)) {
                    if (callback != null) {
                        callback.onGranted();
                    }
                } else {
                    if (callback != null) {
                        for (String perm : perms) {
                            if (!PermissionDispatcher.getInstance().checkPermission(getActivity(context), perm)) {
                                //Not all permissions granted.
                                callback.onDenied();
                                return;
                            }
                        }
                    }
                }
            }
        };
        // Handed to the dispatcher, which fills its pending set with perms; PermissionListener
        // posts these two methods to the main looper.
        PermissionListener listener = new PermissionListener() {
            @Override
            public void onAllGranted() {
                if (callback != null) {
                    callback.onGranted();
                }
            }

            @Override
            public void onDenied() {
                Activity activity = PermissionHelper.getActivity(context);
                String strSetting = activity.getString(R.string.permission_setting);
                String strCancel = activity.getString(R.string.permission_cancel);

                // Attached to the dialog's negative button (strCancel); tapping it reports
                // onOpenSettings to the callback.
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onOpenSettings();
                        }
                    }
                };

                // showSettingsDialog returns false only when every permission should show a
                // rationale; then no dialog appears and denial is reported at once. Otherwise the
                // dialog's positive button opens app settings and hands resultCallback the return.
                if (!PermissionDispatcher.showSettingsDialog(activity, message, strSetting, strCancel, cancelListener, perms, resultCallback)) {
                    if (callback != null) {
                        callback.onDenied();
                    }
                }
            }
        };

        // The dispatcher posts results it already knows and asks the system only for ungranted
        // permissions that are not already pending.
        PermissionDispatcher.getInstance().requestPermissions(context, perms, listener);
    }

    /**
     * Single-permission form that wraps perm in a one-element array and reuses the flow above.
     */
    public static void requestPermissions(final Object context, @NonNull String perm, final PermissionCallback callback, final String message) {
        requestPermissions(context, new String[]{perm}, callback, message);
    }
}
