/*
 * GeoJSON-style Point. Coordinates are stored longitude first, so lat 52.5, lon 13.4 becomes
 * [13.4, 52.5].
 */
package com.zenmenia;

import java.io.Serializable;
import java.util.ArrayList;

public class UserLocation implements Serializable {
    public String type = "Point";
    ArrayList<Float> coordinates = new ArrayList<>();

    public UserLocation(float lat, float lon) {
        coordinates.add(lon);
        coordinates.add(lat);
    }
}
