// Stand-in for the Baidu location SDK's LocationClientOption, written for this project. It keeps
// the options; LocationClient uses the location mode (which providers to ask) and isNeedAddress
// (whether to run the geocoder).
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        /** GPS first, then network, then any other provider. */
        Hight_Accuracy,
        /** Every provider except GPS, network first. */
        Battery_Saving,
        /** GPS only. */
        Device_Sensors
    }

    LocationMode locationMode = LocationMode.Hight_Accuracy;
    boolean isNeedAddress = true;
    String coorType = "gcj02";
    boolean openGps;
    boolean locationNotify;
    boolean isNeedLocationDescribe;
    boolean ignoreKillProcess = true;
    boolean ignoreCacheException = true;
    boolean enableSimulateGps;

    public void setLocationMode(LocationMode mode) {
        this.locationMode = mode != null ? mode : LocationMode.Hight_Accuracy;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    /**
     * LocationClient never reads this. Fixes stay in Android's WGS-84 coordinates, whereas the
     * Baidu SDK returns them in the chosen type, such as gcj02.
     */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setLocationNotify(boolean locationNotify) {
        this.locationNotify = locationNotify;
    }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
        this.isNeedLocationDescribe = isNeedLocationDescribe;
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
        this.ignoreKillProcess = ignoreKillProcess;
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
        this.ignoreCacheException = ignoreCacheException;
    }

    public void setEnableSimulateGps(boolean enableSimulateGps) {
        this.enableSimulateGps = enableSimulateGps;
    }
}
