/*
 * A named point whose canonical name is just its name and whose position comes from latitude and
 * longitude strings passed to Coordinates.
 */
package com.LanriTra.Models;

import com.google.android.gms.maps.model.LatLng;

public class GeoObject extends GeoData {

    private Coordinates coordinates;

    public GeoObject(String name, String locale, String lat, String lon) {
        super(name, locale);
        coordinates = new Coordinates(lat, lon);
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public String getCanonicalName() {
        return getName();
    }

    @Override
    public LatLng getLanLng() {
        // Delegates to the current Coordinates, so a later setCoordinates changes the result.
        return coordinates.getLatLng();
    }
}
