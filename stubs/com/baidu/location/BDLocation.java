// Stand-in for the Baidu location SDK's BDLocation, written for this project. It carries the
// coordinates from Android's LocationManager and the Address built from the Geocoder (null when
// the geocoder gave none).
package com.baidu.location;

public class BDLocation {

    private final double latitude;
    private final double longitude;
    private final Address address;

    public BDLocation(double latitude, double longitude, Address address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Address getAddress() {
        return address;
    }
}
