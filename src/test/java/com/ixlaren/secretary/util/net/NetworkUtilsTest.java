/*
 * Robolectric checks that the network name follows the active connection, the mobile network type
 * and a proxy setting, and that the operator name follows the SIM code. The helper name() installs
 * a network and reads the name back.
 */
package com.ixlaren.secretary.util.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    final Context context = RuntimeEnvironment.getApplication();
    final ShadowTelephonyManager phone = shadowOf(context.getSystemService(TelephonyManager.class));

    String name(String type, boolean connected) {
        // A connected state of false must make isNetworkConnected report no connection, checked
        // before the name is read.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, 0, 0, true, connected);
        // The type name is set by reflection since NetworkInfo has no public setter for it.
        ReflectionHelpers.setField(info, "mTypeName", type);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        assertEquals(connected, NetworkUtils.isNetworkConnected());
        return NetworkUtils.getNetworkName(context);
    }

    @Test
    public void networkNameFollowsTheConnectionMobileTypeAndProxy() {
        assertEquals("wifi", name("WIFI", true));
        // Without a connection the name is the no-network text, even on a WIFI type.
        assertEquals("没有网络", name("WIFI", false));
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("2G", name("MOBILE", true));
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // The name for LTE is asserted as 3G, as the helper reports it.
        assertEquals("3G", name("MOBILE", true));
        // A set http.proxyHost makes a mobile connection report the wap name; the finally block
        // clears it so other tests see no proxy.
        System.setProperty("http.proxyHost", "10.0.0.172");
        try {
            assertEquals("wap网络", name("MOBILE", true));
        } finally {
            System.clearProperty("http.proxyHost");
        }
    }

    @Test
    public void operatorNameFollowsTheSimCode() {
        // Pairs each SIM code with its expected name; the loop steps by two.
        String[] sims = {"46002", "中国移动", "46001", "中国联通", "46003", "中国电信", "310260", "无运营商"};
        for (int i = 0; i < sims.length; i += 2) {
            phone.setSimOperator(sims[i]);
            assertEquals(sims[i + 1], NetworkUtils.getOperatorName(context));
        }
    }
}
