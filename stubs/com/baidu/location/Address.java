// Stand-in for the Baidu location SDK's Address, written for this project. A plain holder with
// public fields (serialized to JSON by fastjson for the page), filled from android.location.Geocoder.
package com.baidu.location;

public class Address {
    public String country;
    public String countryCode;
    public String province;
    public String city;
    public String district;
    public String street;
    public String streetNumber;
    /** The full address line. */
    public String address;
}
