// Stand-in for the maker's com.fenvovel.address.common library (not available): a small working replacement.
package com.fenvovel.address.common.helper;

import com.fenvovel.address.common.datatype.GeoCode;
import com.spatial4j.core.distance.DistanceUtils;
import com.spatial4j.core.io.GeohashUtils;

/**
 * Geodesy helpers on GeoCode points.
 */
public class GisHelper {
    private static final double EARTH_MEAN_RADIUS_M = DistanceUtils.EARTH_MEAN_RADIUS_KM * 1000;

    // great-circle (haversine) distance in metres; 0 when a point is missing
    public static double distance(GeoCode from, GeoCode to) {
        if (from == null || to == null) {
            return 0;
        }
        double radians = DistanceUtils.distHaversineRAD(Math.toRadians(from.getLatitude()), Math.toRadians(from.getLongitude()),
                Math.toRadians(to.getLatitude()), Math.toRadians(to.getLongitude()));
        return radians * EARTH_MEAN_RADIUS_M;
    }

    // geohash of the point with the given number of characters; "" when the point is missing or has no position
    public static String getGeoHash(GeoCode point, int precision) {
        if (point == null || Double.isNaN(point.getLatitude())) {
            return "";
        }
        return GeohashUtils.encodeLatLon(point.getLatitude(), point.getLongitude(), precision);
    }
}
