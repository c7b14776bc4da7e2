// Stand-in for Baidu location's BDLocation: one fix of the platform's, in WGS84, with its city.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    /** Baidu's location type of a GPS fix. */
    public static final int TypeGpsLocation = 61;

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

    public float getRadius() {
        return location.getAccuracy();
    }

    public String getCoorType() {
        return "wgs84";
    }

    public int getLocType() {
        return TypeGpsLocation;
    }

    public String getCity() {
        return city;
    }
}
