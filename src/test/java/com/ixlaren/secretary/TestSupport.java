package com.ixlaren.secretary;

import android.app.Activity;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixlaren.secretary.util.PrefsHelper;
import com.ixlaren.secretary.util.ToastUtils;
import com.ixlaren.secretary.webspread.permission.PermissionDispatcher;
import com.ixlaren.secretary.webspread.util.DownloadManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: starting screens the way the app does, waiting for background work, and
 * clearing the app's process-wide singletons, which outlive one test inside Robolectric.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Clears the singletons that keep a Context or state from an earlier test. */
    public static void resetSingletons() {
        // Names must match the private static fields. A rename fails here with an AssertionError.
        setStatic(PrefsHelper.class, "instance", null);
        setStatic(DownloadManager.class, "instance", null);
        setStatic(PermissionDispatcher.class, "instance", null);
        setStatic(ToastUtils.class, "toast", null);
    }

    /**
     * Wraps reflection errors as AssertionError, so the test fails without declaring exceptions.
     */
    public static void setStatic(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** From now on only activities that the device has start, and the system's chooser is one. */
    public static void checkActivities() {
        Context context = RuntimeEnvironment.getApplication();
        // checkActivities makes intents with no matching activity throw. The chooser is registered
        // first so share intents still start.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** The web view that a main screen shows as its content. */
    public static WebView webView(Activity screen) {
        // Relies on the web view being the first child of the content frame.
        return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The text that a javascript: call's quoted argument gives the page; fails where a quote in it ends the string. */
    public static String jsString(String literal) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (c == '\'') {
                fail("quote ends the string: " + literal);
            }
            // A backslash keeps the next character as it is: a\"b gives a"b. A trailing backslash
            // throws StringIndexOutOfBoundsException.
            text.append(c == '\\' ? literal.charAt(++i) : c);
        }
        return text.toString();
    }

    public static Activity launch(Intent intent) throws Exception {
        // The intent must name its component, so an implicit intent fails here.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("screen: " + screen.getSimpleName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Starts the launcher activity with the given extras and follows the screens it opens until one
     * opens no other; returns that one.
     */
    public static Activity startApp(Intent launcherExtras) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Starts the manifest's launcher activity, as a home screen would.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launcherExtras != null) {
            intent.putExtras(launcherExtras);
        }
        Activity activity = launch(intent);
        Intent next;
        // Follows the activity each screen starts, and stops at the first screen that starts none.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = launch(next);
        }
        return activity;
    }

    /** Runs the main looper until the condition holds, for work on other threads; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Uses a wall-clock deadline. The main looper is idled each round so results posted from
        // other threads get delivered.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in 10 s");
    }
}
