/*
 * Drives the PermissionDispatcher singleton against a Robolectric activity and records which
 * listeners hear of a grant or a denial. Results are fed straight to onRequestPermissionsResult,
 * and the main looper is idled before results are read. The tests cover a request with no
 * listener, a second request joined to a pending one, and a request whose result came back empty.
 */
package com.ixlaren.secretary.webspread.permission;

import android.app.Activity;

import com.ixlaren.secretary.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionDispatcherTest {

    /**
     * Outcomes in the order listeners were called, as "name granted" or "name denied", compared as
     * one string.
     */
    private final List<String> results = new ArrayList<>();
    private PermissionDispatcher dispatcher;
    private Activity activity;

    @Before
    public void setUp() {
        // Singletons are reset so the dispatcher holds no request left pending by an earlier test.
        TestSupport.resetSingletons();
        dispatcher = PermissionDispatcher.getInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A listener that notes its name and outcome. */
    private PermissionListener listener(final String name) {
        return new PermissionListener() {
            public void onAllGranted() {
                results.add(name + " granted");
            }

            public void onDenied() {
                results.add(name + " denied");
            }
        };
    }

    /**
     * The last request the activity passed on for the system to ask, as recorded by the shadow.
     */
    private PermissionsRequest asked() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void requestWithoutListenerStillAsks() {
        // The unknown permission name is dropped, so only CAMERA reaches the activity, and a null
        // listener does not stop the request.
        dispatcher.requestPermissions(activity, new String[]{"com.example.UNKNOWN", CAMERA}, null);
        assertArrayEquals(new String[]{CAMERA}, asked().requestedPermissions);
    }

    @Test
    public void aSecondRequestWhileOneIsPendingGetsItsResult() {
        dispatcher.requestPermissions(activity, new String[]{CAMERA}, listener("first"));
        PermissionsRequest first = asked();
        dispatcher.requestPermissions(activity, new String[]{CAMERA}, listener("second"));
        // The second call makes no new system request; the pending one is kept, and its one result
        // answers both listeners in call order.
        assertEquals(first, asked());
        dispatcher.onRequestPermissionsResult(new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals("[first granted, second granted]", results.toString());
    }

    @Test
    public void anInterruptedRequestIsAskedAgain() {
        dispatcher.requestPermissions(activity, new String[]{CAMERA}, listener("first"));
        PermissionsRequest first = asked();
        // An empty result, as when the system dialog is interrupted, does not tell the first
        // listener anything; the next request asks the system again, and that grant reaches both
        // listeners.
        dispatcher.onRequestPermissionsResult(new String[0], new int[0]);
        dispatcher.requestPermissions(activity, new String[]{CAMERA}, listener("second"));
        assertNotSame(first, asked());
        dispatcher.onRequestPermissionsResult(new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals("[first granted, second granted]", results.toString());
    }
}
