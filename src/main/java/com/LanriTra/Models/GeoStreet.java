/*
 * A street with its houses, whose canonical name and position come from the first house in the
 * list; e.g. name "Main" with first house "12" gives "Main, 12".
 */
package com.LanriTra.Models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class GeoStreet extends GeoData {

    private String oldName;
    private ArrayList<House> houses;
    private ArrayList<House> originHouses;

    public GeoStreet(String name, String oldName, String locale, ArrayList<House> houses) {
        super(name, locale);
        this.oldName = oldName;
        this.houses = houses;
        // originHouses starts as the same list object as houses, and setHouses replaces only
        // houses, so originHouses keeps the constructor's list.
        this.originHouses = houses;
    }

    public String getOldName() {
        return oldName;
    }

    public ArrayList<House> getHouses() {
        return this.houses;
    }

    public void setHouses(ArrayList<House> houses) {
        this.houses = houses;
    }

    public ArrayList<House> getOriginHouses() {
        return originHouses;
    }

    @Override
    public String getCanonicalName() {
        // An empty house list makes get(0) throw, both here and in getLanLng.
        return this.getName() + ", " + this.getHouses().get(0).getHouseNumber();
    }

    @Override
    public LatLng getLanLng() {
        return houses.get(0).getLatLng();
    }

}
