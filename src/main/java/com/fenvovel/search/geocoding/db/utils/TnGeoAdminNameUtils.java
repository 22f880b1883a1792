/*
 * Helpers for administrative-area names: they pick a record's official name, narrow a two-sided
 * name to one side, and compare names regardless of order. Every comparison goes through
 * getAllNameString, which merges a name's left and right name strings into one list. The
 * single-name haveSameNames compares two such lists as sets. The list overload applies that
 * comparison pairwise through the nested equalizer and TnGeoCollectionUtils.equalsOrderless.
 */
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBSide;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class TnGeoAdminNameUtils {
    /**
     * Returns the name of the first record, in list order, whose name type is ON, skipping records
     * without a name; a null or empty list, or one with no ON name, yields an empty string rather
     * than null.
     */
    public static String getOfficialName(List<TnGeoAdminRecord> records) {
        if (CollectionUtils.isEmpty(records)) {
            return "";
        }
        for (TnGeoAdminRecord record : records) {
            if (record.getName() == null) {
                continue;
            }
            if (TGDBNameType.ON.equals(record.getName().getType())) {
                return record.getName().getName();
            }
        }
        return "";
    }

    public static TnGeoAdminName splitBySide(TnGeoAdminName adminName, TGDBSide side) {
        if (adminName == null || side == null) {
            return null;
        }
        // Null comes back both for null arguments and for a chosen side with no names, so callers
        // cannot tell these cases apart.
        if (CollectionUtils.isEmpty(TGDBSide.LEFT.equals(side) ? adminName.getLeftNames() : adminName.getRightNames())) {
            return null;
        }
        TnGeoAdminName result = new TnGeoAdminName();
        result.setAdminLevel(adminName.getAdminLevel());
        result.setCode(adminName.getCode());
        // The chosen side's id and names fill both sides of the result; for example, a LEFT split
        // gives leftId and rightId both equal to the original leftId, with the left names on both
        // sides.
        if (TGDBSide.LEFT.equals(side)) {
            result.setLeftId(adminName.getLeftId());
            result.setRightId(adminName.getLeftId());
            result.setLeftNames(adminName.getLeftNames());
            result.setRightNames(adminName.getLeftNames());
        } else {
            result.setLeftId(adminName.getRightId());
            result.setRightId(adminName.getRightId());
            result.setLeftNames(adminName.getRightNames());
            result.setRightNames(adminName.getRightNames());
        }
        return result;
    }

    public static boolean haveSameNames(List<TnGeoAdminName> adminNames, List<TnGeoAdminName> others) {
        // Two null or empty lists count as equal, while exactly one empty list means the names
        // differ.
        if (CollectionUtils.isEmpty(adminNames) && CollectionUtils.isEmpty(others)) {
            return true;
        }
        if (CollectionUtils.isEmpty(adminNames) || CollectionUtils.isEmpty(others)) {
            return false;
        }
        return TnGeoCollectionUtils.equalsOrderless(adminNames, others, new TnGeoAdminNameOrderlessEqualizer());
    }

    public static boolean haveSameNames(TnGeoAdminName adminName, TnGeoAdminName other) {
        if (adminName == null && other == null) {
            return true;
        }
        if (adminName == null || other == null) {
            return false;
        }

        // Merged name strings are compared ignoring order and repeats, so left [A] with right [B]
        // matches left [B, A] with right [A].
        if (TnGeoCollectionUtils.equalsOrderless(getAllNameString(adminName), getAllNameString(other))) {
            return true;
        }
        return false;
    }

    public static List<String> getAllNameString(TnGeoAdminName adminName) {
        if (adminName == null) {
            // A null name gives the shared immutable empty list, so callers must not add to the
            // result.
            return Collections.EMPTY_LIST;
        }

        List<String> result = new ArrayList<>();
        for (TGDBAttributeName name : adminName.getLeftNames()) {
            result.add(name.getName());
        }
        for (TGDBAttributeName name : adminName.getRightNames()) {
            result.add(name.getName());
        }
        return result;
    }

    /**
     * Adapts the single-name haveSameNames to the Equalizer interface so equalsOrderless can
     * compare lists of names.
     */
    private static class TnGeoAdminNameOrderlessEqualizer implements Equalizer<TnGeoAdminName> {
        @Override
        public boolean equals(TnGeoAdminName adminName, TnGeoAdminName other) {
            return TnGeoAdminNameUtils.haveSameNames(adminName, other);
        }
    }
}
