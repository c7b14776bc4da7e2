// Stand-in for Baidu location's BDLocation: one fix of the platform's, in WGS84, with its city.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    private final Location location;
    private final String city;

    BDLocation(Location location, String city) {
        this.location = location;
        this.city = city;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public String getCity() {
        return city;
    }
}
