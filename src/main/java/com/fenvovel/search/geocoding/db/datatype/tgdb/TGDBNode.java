/*
 * Abstract record anchored at one point, extending the shared base with the point's text in
 * toString and a coarse point hash in the MD5 input.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;

import org.apache.log4j.Logger;

public abstract class TGDBNode extends TGDBObject {
    private static Logger log4j = Logger.getLogger(TGDBNode.class);
    protected GeoCode point;

    public GeoCode getPoint() {
        return point;
    }

    public void setPoint(GeoCode point) {
        this.point = point;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());

        if (null != point) {
            sb.append(point.toString());
    }
        return sb.toString();
    }

    @Override
    public String toMD5String() {
        // Appends a precision-7 geohash and ";" to the parent's string; with no point the whole
        // result is empty, so country and names are dropped as well.
        if (point != null) {
            String pointRange = GisHelper.getGeoHash(point, 7);
            return super.toMD5String() + pointRange + ";";
        }
        return "";
    }
}
