package com.ixlaren.secretary.webspread.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.ixlaren.secretary.activityresult.ActivityResultManager;
import com.ixlaren.secretary.activityresult.ResultCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The idea is to take over the runtime permissions on Android M.
 * This is accomplished, it will respond to the permissions request result, and match it as a callback to deliver events through the {@link PermissionListener} objects that where registered using {@link #requestPermissions(Object, String[], PermissionListener)}.
 * Note that if the permissions was previously granted and a request is invoked, this plug-in will deliver the result through the {@link PermissionListener} directly.
 * That also applies to pre-Android M devices, where the granted flag was returned without actually making the request: in that case the {@link PermissionListener} is invoked just like in Android M.
 */
public class PermissionDispatcher {

    private static final String TAG = PermissionDispatcher.class.getSimpleName();

    /**
     * Reference to the singleton instance of this class
     */
    private static PermissionDispatcher instance = null;

    private final Set<String> pendingPermissions;

    /**
     * The system documented permissions are stored here
     */
    private final Set<String> systemPermissions;

    private final List<PermissionListener> listeners;

    /**
     * Every request uses the same code; results are matched to listeners by permission name.
     */
    private static final int REQUEST_GROUPS_CODE = 1;

    /**
     * Constructs the singleton permission manager
     */
    private PermissionDispatcher() {
        this.pendingPermissions = new HashSet<>(1);
        this.systemPermissions = new HashSet<>(1);
        this.listeners = new ArrayList<>(1);
        this.loadSystemPermissions();
    }

    /**
     * Returns the singleton instance, creating it as needed
     *
     * @return the singleton plug-in instance
     */
    public static PermissionDispatcher getInstance() {
        if (instance == null) {
            instance = new PermissionDispatcher();
        }
        return instance;
    }

    /**
     * Gets the list of system permissions from the {@link Manifest.permission} class
     */
    private synchronized void loadSystemPermissions() {
        // Each static constant is a permission name, so the argument to get is ignored; other
        // public fields (a runtime may add instance fields) are skipped.
        for (Field field : Manifest.permission.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            String perm = null;
            try {
                perm = (String) field.get("");
            } catch (IllegalAccessException e) {
                //Exception is not expected in this case
            }
            this.systemPermissions.add(perm);
        }
    }

    /**
     * Adds a {@link PermissionListener} into the internal list
     *
     * @param perms    are the groups of permissions
     * @param listener is the callback that will be used to deliver the results
     */
    private synchronized void addListener(@NonNull final String[] perms, @Nullable final PermissionListener listener) {
        if (listener != null) {
            listener.addPending(perms);
            this.listeners.add(listener);
        }
    }

    /**
     * Removes a {@link PermissionListener} from the internal list
     *
     * @param listener is the callback that will no longer receive events
     */
    private synchronized void removeListener(@Nullable final PermissionListener listener) {
        final Iterator<PermissionListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            PermissionListener current = iterator.next();
            // Null entries are purged on every removal as well.
            if (current == listener || current == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Checks if the given permission was granted
     *
     * @param context is the context used to check the permission
     * @param perm    is the permission to be checked
     * @return true if the given permission was granted, false otherwise
     */
    public final synchronized boolean checkPermission(@Nullable final Context context, @NonNull final String perm) {
        if (context != null) {
            // A permission that is not a Manifest.permission constant counts as granted. This
            // matches PermissionListener, where DENIED_BY_SYSTEM does not block success.
            return ActivityCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED || !this.systemPermissions.contains(perm);
        } else {
            return false;
        }
    }

    /**
     * Checks if all permissions were granted
     *
     * @param context is the activity used to check permissions
     * @param perms   is the list of permissions to be checked
     * @return true if all the given permissions were granted, false otherwise
     */
    public final synchronized boolean checkPermissions(@Nullable final Context context, @NonNull final String[] perms) {
        if (context != null) {
            boolean result = true;
            for (String perm : perms) {
                // &= evaluates every permission rather than stopping at the first missing one. A
                // null context yields false.
                result &= this.checkPermission(context, perm);
            }
            return result;
        } else {
            return false;
        }
    }


    /**
     * Requests the given permissions.
     * If the app already has previously granted (or because the SDK is below 23) permissions then the {@link PermissionListener} will be notified directly.
     *
     * @param context  is an Activity, a Fragment(android.support.v4.app.Fragment) or an android.app.Fragment
     * @param perms    is the list of permissions to request/check
     * @param listener is the callback used to deliver events
     */
    public final synchronized void requestPermissions(@Nullable final Object context, @NonNull final String[] perms, @Nullable final PermissionListener listener) {
        if (context != null) {
            // The listener is registered before any result is handled, so results reported in this
            // call reach its pending set.
            Activity activity = PermissionHelper.getActivity(context);
            //Register first
            this.addListener(perms, listener);

            int permissionStatus;

            //APIs below 23 do not need to request permissions
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Below API 23 permissions are fixed at install, so the current status is reported
                // directly and the listener is removed without a system request.
                for (String perm : perms) {
                    if (!this.systemPermissions.contains(perm)) {
                        if (listener != null) listener.handleResult(perm, PermissionResult.DENIED_BY_SYSTEM);
                    } else {
                        permissionStatus = ActivityCompat.checkSelfPermission(activity, perm);

                        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                            if (listener != null) listener.handleResult(perm, PermissionResult.DENIED);
                        } else {
                            if (listener != null) listener.handleResult(perm, PermissionResult.GRANTED);
                        }
                    }
                }
                this.removeListener(listener);
            } else {
                List<String> requestPermissions = new ArrayList<>(perms.length);

                for (String perm : perms) {
                    if (!this.systemPermissions.contains(perm)) {
                        //Permission is not found
                        if (listener != null) listener.handleResult(perm, PermissionResult.DENIED_BY_SYSTEM);
                    } else {
                        if (!PermissionHelper.hasPermission(activity, perm)) {
                            // A permission already pending from an earlier request is not asked
                            // again; it stays in this listener's pending set until that result.
                            if (!this.pendingPermissions.contains(perm)) {
                                requestPermissions.add(perm);
                            }
                        } else {
                            //Permission granted
                            if (listener != null) listener.handleResult(perm, PermissionResult.GRANTED);
                        }
                    }
                }

                // Nothing new to ask the system, so the listener is unregistered unless it waits for
                // an earlier request's result; results handled above were already posted to it.
                if (requestPermissions.isEmpty()) {
                    if (Collections.disjoint(this.pendingPermissions, Arrays.asList(perms))) {
                        this.removeListener(listener);
                    }
                } else {
                    String[] permsArray = requestPermissions.toArray(new String[requestPermissions.size()]);

                    //Start request permissions from system
                    this.pendingPermissions.addAll(requestPermissions);
                    // The SDK test matches the API 23 minimum of
                    // android.app.Fragment.requestPermissions.
                    boolean requestCheck = context instanceof Activity ||
                            context instanceof Fragment ||
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context instanceof android.app.Fragment);

                    if (requestCheck) {
                        if (context instanceof Activity) {
                            ActivityCompat.requestPermissions((Activity) context, permsArray, REQUEST_GROUPS_CODE);
                        } else if (context instanceof Fragment) {
                            ((Fragment) context).requestPermissions(permsArray, REQUEST_GROUPS_CODE);
                        } else if (context instanceof android.app.Fragment) {
                            ((android.app.Fragment) context).requestPermissions(permsArray, REQUEST_GROUPS_CODE);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && context instanceof android.app.Fragment) {
                            throw new IllegalArgumentException("Target SDK needs to be greater than 23 if caller is android.app.Fragment");
                        } else {
                            throw new IllegalArgumentException("Caller must be an Activity or a Fragment.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives permission result on Android M
     *
     * @param pers     are the list of permissions whose request was completed
     * @param grantRes is the list of results for each permission (granted/denied)
     */
    public final synchronized void onRequestPermissionsResult(@NonNull String[] pers, @NonNull int[] grantRes) {
        // Only index pairs present in both arrays are used. For example, 3 permissions with 2
        // results handles the first 2.
        int numPerms = pers.length;
        if (grantRes.length < numPerms) {
            numPerms = grantRes.length;
        }

        // Each result is offered to every listener. A listener is removed as soon as one result
        // completes it, or if it is null, and the remaining results in this batch skip it.
        Iterator<PermissionListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            PermissionListener listener = iterator.next();
            for (int i = 0; i < numPerms; i++) {
                if (listener == null || listener.onPermissionResult(pers[i], grantRes[i])) {
                    iterator.remove();
                    break;
                }
            }
        }
        // Pending names are cleared only after dispatch, so a later request can ask for them
        // again. Empty arrays mean the request was interrupted: every pending name is cleared.
        if (numPerms == 0) {
            pendingPermissions.clear();
        }
        for (int i = 0; i < numPerms; i++) {
            pendingPermissions.remove(pers[i]);
        }
    }

    /**
     * Shows a dialog leading to the app settings unless a rationale should be shown for every permission
     *
     * @param caller         is the Activity or Fragment asking
     * @param message        is the dialog text
     * @param yesButton      is the text for the OK button
     * @param noButton       is the text for the cancel button
     * @param noClickListener for no button
     * @param permissions    for check
     * @param callback call after start activity for result
     * @return true if the dialog was handled, false if every permission should show a rationale
     */
    public static boolean showSettingsDialog(final Object caller, final String message, final String yesButton, final String noButton, @Nullable DialogInterface.OnClickListener noClickListener, final String[] permissions, final ResultCallback callback) {
        // The dialog is needed once any permission has no rationale to show, which after a denial
        // usually means the user chose not to be asked again.
        boolean isShow = false;

        for (String permission : permissions) {
            boolean show = false;
            // A caller of any other type leaves show false, which also leads to the dialog.
            if (caller instanceof Activity) {
                show = ActivityCompat.shouldShowRequestPermissionRationale((Activity) caller, permission);
            } else if (caller instanceof Fragment) {
                show = ((Fragment) caller).shouldShowRequestPermissionRationale(permission);
            } else if (caller instanceof android.app.Fragment) {
                show = ((android.app.Fragment) caller).shouldShowRequestPermissionRationale(permission);
            }
            //The settings dialog is needed as soon as one permission shows no rationale
            if (!show) {
                isShow = true;
                break;
            }
        }
        if (!isShow) {
            return false;
        } else {
            final Activity activity = PermissionHelper.getActivity(caller);
            // With no hosting activity, report the case as handled without showing a dialog.
            if (null == activity)
                return true;
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    // The callback runs when the user returns from the settings screen, so the
                    // grants can be checked again.
                    ActivityResultManager.getInstance().startForResult(caller, intent, callback);
                }
            };

            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(yesButton, onClickListener)
                    .setNegativeButton(noButton, noClickListener)
                    .create()
                    .show();

            return true;
        }
    }
}
