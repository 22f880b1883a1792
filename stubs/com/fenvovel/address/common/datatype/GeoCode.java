// Stand-in for the maker's com.fenvovel.address.common library (not available): a small working replacement.
package com.fenvovel.address.common.datatype;

/**
 * A point in degrees. toString() gives "lat,lon", which GeoCode(String) reads back.
 */
public class GeoCode {
    private double latitude;
    private double longitude;

    // the empty point (0,0)
    public GeoCode() {
    }

    public GeoCode(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoCode(LatLon latLon) {
        this(latLon.getLat(), latLon.getLon());
    }

    // parses "lat,lon"; anything else (e.g. "null" written for a missing point) gives a point with no position (NaN)
    public GeoCode(String value) {
        LatLon latLon = new LatLon(Double.NaN, Double.NaN);
        latLon.parse(value);
        this.latitude = latLon.getLat();
        this.longitude = latLon.getLon();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        GeoCode other = (GeoCode) obj;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
