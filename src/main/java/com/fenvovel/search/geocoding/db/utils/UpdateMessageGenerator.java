/*
 * Describes how a point changed between two versions as readable messages, returning an empty list
 * when either point is null or both MD5 digests match.
 */
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UpdateMessageGenerator {

    public static List<String> pointChanged(TGDBPoint oldPoint, TGDBPoint newPoint) {
        if (oldPoint == null || newPoint == null) return Collections.emptyList();
        if (StringUtils.equals(oldPoint.toMD5String(), newPoint.toMD5String())) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        // A changed ID is reported alone, so a coordinate change on the same pair is not listed.
        if (!oldPoint.getId().equals(newPoint.getId())) {
            list.add("Point ID changed: " + oldPoint.getId() + " => " + newPoint.getId());
            return list;
        }
        if (!oldPoint.getPoint().equals(newPoint.getPoint())) {
            double moved = GisHelper.distance(oldPoint.getPoint(), newPoint.getPoint());
            list.add("lat/lon moved: " + moved + " m. Point id = " + newPoint.getId());
        }
        // Empty if the digests differ only in fields other than the ID and coordinates.
        return list;
    }
}
