// Stand-in for the Baidu location SDK's BDLocationListener, written for this project: the
// callback LocationClient calls on the main thread with each location it resolves.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    void onConnectHotSpotMessage(String message, int code);
}
