/*
 * Abstract base for geographic entries that holds a name, a locale and an optional favorites
 * label, while subclasses supply a canonical name and coordinates. Equality and hash code depend
 * only on getCanonicalName. Two objects with the same canonical name are therefore equal whatever
 * their locale or favorites name, and two null canonical names count as equal.
 */
package com.LanriTra.Models;

import com.google.android.gms.maps.model.LatLng;

public abstract class GeoData {

    private String name;
    private String favoritesName;
    private String locale;

    public GeoData(String name, String locale) {
        this.name = name;
        this.locale = locale;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public abstract String getCanonicalName();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoData)) return false;

        GeoData geoData = (GeoData) o;

        return !(getCanonicalName() != null ? !getCanonicalName().equals(geoData.getCanonicalName()) : geoData.getCanonicalName() != null);

    }

    @Override
    public int hashCode() {
        return getCanonicalName() != null ? getCanonicalName().hashCode() : 0;
    }

    public abstract LatLng getLanLng();

    public String getFavoritesName() {
        return favoritesName;
    }

    public void setFavoritesName(String favoritesName) {
        this.favoritesName = favoritesName;
    }
}
