/*
 * Holds a point's latitude and longitude as text and turns them into a map LatLng on request.
 */
package com.LanriTra.Models;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point as the server gives it: latitude and longitude kept as their text.
 */
public class Coordinates {

    private String lat;
    private String lng;

    public Coordinates(String lat, String lon) {
        this.lat = lat;
        this.lng = lon;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    /**
     * Parses both strings on every call; text that isn't a number makes Double.parseDouble throw
     * NumberFormatException.
     */
    public LatLng getLatLng() {
        return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
    }
}
