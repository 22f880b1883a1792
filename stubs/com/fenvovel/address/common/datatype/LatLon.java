// Stand-in for the maker's com.fenvovel.address.common library (not available): a small working replacement.
package com.fenvovel.address.common.datatype;

import org.apache.commons.lang.StringUtils;

/**
 * A latitude/longitude pair in degrees, read from the raw-data text form "lat,lon".
 */
public class LatLon {
    private double lat;
    private double lon;

    public LatLon() {
    }

    public LatLon(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public LatLon(String value) {
        parse(value);
    }

    // reads "lat,lon"; false, leaving this pair unchanged, when the text is not two numbers
    public boolean parse(String value) {
        String[] parts = StringUtils.split(value, ",");
        if (parts == null || parts.length != 2) {
            return false;
        }
        try {
            double parsedLat = Double.parseDouble(parts[0].trim());
            double parsedLon = Double.parseDouble(parts[1].trim());
            lat = parsedLat;
            lon = parsedLon;
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
