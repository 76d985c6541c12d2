package com.ixlaren.secretary.webspread.permission;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Implement this abstract class in order to receive events from a permissions request
 */
public abstract class PermissionListener {

    private static final String TAG = PermissionListener.class.getSimpleName();

    /**
     * List of permissions still pending
     */
    private final Set<String> pendingPermissions;

    /**
     * Callbacks are posted to this looper, so onAllGranted and onDenied run on the main thread
     * whatever thread delivered the result.
     */
    private Looper looper;

    /**
     * Default constructor
     */
    public PermissionListener() {
        pendingPermissions = new HashSet<>(1);
        looper = Looper.getMainLooper();
    }

    /**
     * This method is invoked when permission result is finally ready under a UI thread.
     */
    public abstract void onAllGranted();

    public abstract void onDenied();

    private synchronized boolean isReady() {
        return true;
    }

    @CallSuper
    protected final synchronized boolean onPermissionResult(@NonNull String permission, int permissionResult) {
        // Any status other than PERMISSION_GRANTED is treated as a denial.
        return permissionResult == PackageManager.PERMISSION_GRANTED ? handleResult(permission, PermissionResult.GRANTED) : handleResult(permission, PermissionResult.DENIED);
    }

    /**
     * Handles a permission result for a single permission, invoking the listener if the result is final
     *
     * @param permission is the permission whose result will be handled
     * @param result     is the result of the request, see PermissionResult.GRANTED, PermissionResult.DENIED and PermissionResult.DENIED_BY_SYSTEM
     * @return true if it was consumed (receives only one result) or false if it was not consumed (it is part of a group and more updates are expected)
     */
    @CallSuper
    protected final synchronized boolean handleResult(@NonNull String permission, int result) {
        // Example: pending {A, B}. Granting A leaves {B} and returns false; granting B empties the
        // set, posts onAllGranted and returns true.
        this.pendingPermissions.remove(permission);

        if (result == PermissionResult.GRANTED) {
            //If there are no more pending permissions then grant the result
            if (this.pendingPermissions.isEmpty()) {
                new Handler(this.looper).post(new Runnable() {
                    @Override
                    public void run() {
                        onAllGranted();
                    }
                });
                return true;
            }
        } else if (result == PermissionResult.DENIED) {
            //If it was denied just one time, then it is rejected for good and a response is sent inmediately
            new Handler(this.looper).post(new Runnable() {
                @Override
                public void run() {
                    onDenied();
                }
            });
            return true;
        } else if (result == PermissionResult.DENIED_BY_SYSTEM) {
            // A permission unknown to the system does not block success; it completes like a grant
            // once nothing else is pending.
            if (this.isReady() && this.pendingPermissions.isEmpty()) {
                new Handler(this.looper).post(new Runnable() {
                    @Override
                    public void run() {
                        onAllGranted();
                    }
                });
                return true;
            }
        }
        // false keeps the listener registered for further results.
        return false;
    }

    /**
     * Adds a group of permissions, they will be used to detect the final result
     *
     * @param perms are all the permissions to be added as pending at the same time
     */
    @CallSuper
    protected final synchronized void addPending(@NonNull final String[] perms) {
        // This set is what handleResult waits on; a permission listed twice is added only once.
        Collections.addAll(this.pendingPermissions, perms);
    }

}
