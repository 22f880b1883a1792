/*
 * Holds one address record's door ranges, address points, intersection points and line string,
 * alongside the official and alternative names that this class inherits from TnGeoObject. The
 * street views pair each street-name entry with the door ranges that match its identification.
 * Those views are built on first request and cached in three lists, and every door-range mutator
 * sorts the list again and clears the caches so the next getter rebuilds them.
 * generateCompareHashCode sorts each group's MD5 strings before joining them, so the resulting
 * hash does not depend on insertion or map iteration order.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.utils.HashingUtil;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBStreetName;
import com.fenvovel.search.geocoding.db.utils.ObjectComparator;
import com.fenvovel.search.geocoding.db.utils.TGDBDoorRangeUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoMapUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Address record holding street names, door ranges and address points.
 */
public class TnGeoAddressRecord extends TnGeoObject {
    
    /**
     * Shared instance built from the default field values: empty door range and address point
     * lists, an empty line string and an empty intersection map.
     */
    public static final TnGeoAddressRecord EMPTY_RECORD = new TnGeoAddressRecord();

    private GeoCode defaultPoint = new GeoCode();

    /**
     * Kept sorted by ObjectComparator.sortDoorRanges after each setter or adder call; it feeds the
     * street views, getLength and hasValidDoor.
     */
    private List<TGDBDoorRange> doorRangeList = new ArrayList<TGDBDoorRange>();

    private List<TGDBAddressPoint> addressPointList = new ArrayList<TGDBAddressPoint>();
    
    /**
     * Null means not built yet; getTnGeoStreets also rebuilds it when it is empty.
     */
    private List<TnGeoStreet> streets = null;
    
    private List<TnGeoStreet> officialStreets = null;
    
    private List<TnGeoStreet> alternativeStreets = null;
    
    /**
     * Stays null until setxStreetRecords is called.
     */
    private List<TnGeoXStreetRecord> xStreetRecords;
    
    private String lineString = new String();
    
    // intersection points keyed by the id of the connected way
    private Map<BigDecimal, Set<TGDBPoint>> intersectedPointsMap = new HashMap<BigDecimal, Set<TGDBPoint>>();


    /**
     * Official names which are street names.
     */
    @Deprecated
    public List<TGDBStreetName> getOfficialStreets() {
        // Gives an immutable empty list when there are no official names; otherwise a new list
        // holding only the TGDBStreetName entries in their original order, with other attribute
        // names dropped.
        if (CollectionUtils.isEmpty(officialNames)) {
            return Collections.emptyList();
        } else {
            List<TGDBStreetName> streets = new ArrayList<TGDBStreetName>();
            for (TGDBAttributeName name : officialNames) {
                if (name instanceof TGDBStreetName) {
                    streets.add((TGDBStreetName) name);
                }
            }
            return streets;
        }
    }

    /**
     * Alternative names which are street names.
     */
    @Deprecated
    public List<TGDBStreetName> getAlternativeStreets() {
        // Same filtering as getOfficialStreets, applied to the alternative names.
        if (CollectionUtils.isEmpty(alternativeNames)) {
            return Collections.emptyList();
        } else {
            List<TGDBStreetName> streets = new ArrayList<TGDBStreetName>();
            for (TGDBAttributeName name : alternativeNames) {
                if (name instanceof TGDBStreetName) {
                    streets.add((TGDBStreetName) name);
                }
            }
            return streets;
        }
    }

    public List<TnGeoStreet> getAlternativeTnGeoStreets() {
        // Built only on the first call; an empty result is cached as a non-null empty list and is
        // not recomputed until a door-range mutator clears it.
        if (alternativeStreets == null) {
            alternativeStreets = new ArrayList<TnGeoStreet>();
            for (TGDBAttributeName name : alternativeNames) {
                // Only names typed AN count here, even though every entry comes from
                // alternativeNames.
                if (TGDBNameType.AN.equals(name.getType())) {
                    if (name instanceof TGDBStreetName) {
                        TGDBStreetName streetName = (TGDBStreetName) name;
                        String id = streetName.getIdentification();
                        // The street's door ranges are looked up in doorRangeList by the street
                        // name's identification.
                        List<TGDBDoorRange> trueRanges = TGDBDoorRangeUtils.getDoorRangeById(doorRangeList, id);
                        alternativeStreets.add(new TnGeoStreet(streetName, trueRanges));
                    }
                }
            }
        }
        return alternativeStreets;
    }

    public List<TnGeoStreet> getOfficialTnGeoStreets() {
        if (officialStreets == null) {
            officialStreets = new ArrayList<TnGeoStreet>();
            for (TGDBAttributeName name : officialNames) {
                // Both ON and RN types are treated as official; any other type in officialNames is
                // skipped.
                if (TGDBNameType.ON.equals(name.getType()) || TGDBNameType.RN.equals(name.getType())) {
                    if (name instanceof TGDBStreetName) {
                        TGDBStreetName streetName = (TGDBStreetName) name;
                        String id = streetName.getIdentification();
                        List<TGDBDoorRange> trueRanges = TGDBDoorRangeUtils.getDoorRangeById(doorRangeList, id);
                        officialStreets.add(new TnGeoStreet(streetName, trueRanges));
                    }
                }
            }
        }
        return officialStreets;
    }

    public List<TnGeoStreet> getTnGeoStreets() {
        // The null-or-empty test means that a record with no street names rebuilds an empty list
        // on every call.
        if (CollectionUtils.isEmpty(streets)) {
            streets = new ArrayList<TnGeoStreet>();
            // No type filter applies here: every street-name entry is added, official names first
            // and then alternative ones.
            for (TGDBAttributeName name : officialNames) {
                if (name instanceof TGDBStreetName) {
                    TGDBStreetName streetName = (TGDBStreetName) name;
                    String id = streetName.getIdentification();
                    List<TGDBDoorRange> trueRanges = TGDBDoorRangeUtils.getDoorRangeById(doorRangeList, id);
                    streets.add(new TnGeoStreet(streetName, trueRanges));
                }
            }
            for (TGDBAttributeName name : alternativeNames) {
                if (name instanceof TGDBStreetName) {
                    TGDBStreetName streetName = (TGDBStreetName) name;
                    String id = streetName.getIdentification();
                    List<TGDBDoorRange> trueRanges = TGDBDoorRangeUtils.getDoorRangeById(doorRangeList, id);
                    streets.add(new TnGeoStreet(streetName, trueRanges));
                }
            }
        }
        return streets;
    }

    @Deprecated
    public List<TGDBDoorRange> getDoorRangeList() {
        return doorRangeList;
    }

    public void setDoorRangeList(List<TGDBDoorRange> doorRangeList) {
        this.doorRangeList = doorRangeList;
        ObjectComparator.sortDoorRanges(this.doorRangeList);
        // Clearing all three caches makes the street views pick up the new ranges; otherwise they
        // would keep the ranges captured when they were built.
        streets = officialStreets = alternativeStreets = null;
    }

    public void addDoorRange(TGDBDoorRange doorRange) {
        // setDoorRangeList can store null, so the list is created here before adding.
        if (doorRangeList == null) {
            doorRangeList = new ArrayList<TGDBDoorRange>();
        }
        this.doorRangeList.add(doorRange);
        ObjectComparator.sortDoorRanges(this.doorRangeList);
        streets = officialStreets = alternativeStreets = null;
    }

    public void addDoorRanges(List<TGDBDoorRange> doorRanges) {
        if (doorRangeList == null) {
            doorRangeList = new ArrayList<TGDBDoorRange>();
        }
        // ArrayList.addAll throws NullPointerException for a null argument, so doorRanges must not
        // be null.
        this.doorRangeList.addAll(doorRanges);
        ObjectComparator.sortDoorRanges(this.doorRangeList);
        streets = officialStreets = alternativeStreets = null;
    }

    public List<TGDBAddressPoint> getAddressPointList() {
        return addressPointList;
    }

    public void setAddressPointList(List<TGDBAddressPoint> addressPointList) {
        this.addressPointList = addressPointList;
    }

    public void addAddressPoints(List<TGDBAddressPoint> addressPoints) {
        if (addressPointList == null) {
            addressPointList = new ArrayList<TGDBAddressPoint>();
        }
        // Address points are neither sorted nor cached in any view, so nothing needs resetting
        // here.
        this.addressPointList.addAll(addressPoints);
    }

    @Deprecated
    public Map<Integer, Set<TGDBPoint>> getIntersectedIdMap() {
        Map<Integer, Set<TGDBPoint>> integerIntersectedIdMap = new HashMap<Integer, Set<TGDBPoint>>();
        for (Map.Entry<BigDecimal, Set<TGDBPoint>> entry
                : this.intersectedPointsMap.entrySet()) {
            // intValue drops any fraction and keeps only the low 32 bits, so distinct keys can
            // collide. For example, 4294967297 and 1 both map to 1, and whichever entry is
            // iterated later replaces the earlier one.
            integerIntersectedIdMap.put(entry.getKey().intValue(), entry.getValue());
        }
        return integerIntersectedIdMap;
    }

    public Map<BigDecimal, Set<TGDBPoint>> getIntersectedPointsMap() {
        return this.intersectedPointsMap;
    }

    /**
     * Stores the given map itself as intersectedPointsMap, despite the IdMap name.
     */
    public void setIntersectedIdMap(Map<BigDecimal, Set<TGDBPoint>> intersectedPointsMap) {
        this.intersectedPointsMap = intersectedPointsMap;
    }

    public void addIntersectedIdMap(Map<BigDecimal, Set<TGDBPoint>> intersectedPointsMap) {
        if (this.intersectedPointsMap == null) {
            this.intersectedPointsMap = new HashMap<BigDecimal, Set<TGDBPoint>>();
        }
        // Passes this record's map, created first if it is null, together with the given map to
        // TnGeoMapUtils.addMap.
        TnGeoMapUtils.addMap(this.intersectedPointsMap, intersectedPointsMap);
    }

    @Override
    protected long generateCompareHashCode() {
        // The five groups are appended back to back with no separator between groups, followed by
        // the admin MD5 string and a trailing semicolon.
        StringBuilder builder = new StringBuilder();

        List<String> onStreetStringList = new ArrayList<String>();
        for (TGDBAttributeName name : officialNames) {
            onStreetStringList.add(name.toMD5String());
        }
        // Sorting the hash strings makes the result independent of name order; official names are
        // hashed whatever their type, unlike in the typed street views.
        Collections.sort(onStreetStringList);
        builder.append(StringUtils.join(onStreetStringList, ";"));

        List<String> anStreetStringList = new ArrayList<String>();
        for (TGDBAttributeName name : alternativeNames) {
            anStreetStringList.add(name.toMD5String());
        }
        Collections.sort(anStreetStringList);
        builder.append(StringUtils.join(anStreetStringList, ";"));

        List<String> doorRangeStringList = new ArrayList<String>();
        // A null door range list, which setDoorRangeList allows, would throw NullPointerException
        // here.
        for (TGDBDoorRange doorRange : getDoorRangeList()) {
            doorRangeStringList.add(doorRange.toMD5String());
        }
        Collections.sort(doorRangeStringList);
        builder.append(StringUtils.join(doorRangeStringList, ";"));

        List<String> addressPointStringList = new ArrayList<String>();
        for (TGDBAddressPoint addressPoint : getAddressPointList()) {
            addressPointStringList.add(addressPoint.toMD5String());
        }
        Collections.sort(addressPointStringList);
        builder.append(StringUtils.join(addressPointStringList, ";"));

        List<String> interestedStringList = new ArrayList<String>();
        // A null map, which setIntersectedIdMap allows, would throw NullPointerException here.
        for (Map.Entry<BigDecimal, Set<TGDBPoint>> entry : getIntersectedPointsMap().entrySet()) {
            List<String> strings = new ArrayList<String>();
            for (TGDBPoint point : entry.getValue()) {
                strings.add(point.toMD5String());
            }
            Collections.sort(strings);
            // Each entry becomes its key followed by its sorted point hashes; for example, key 7
            // with points hashing to b and a gives "7;a;b". The entry strings are then sorted as
            // text.
            interestedStringList.add(entry.getKey() + ";" + StringUtils.join(strings, ";"));
        }
        Collections.sort(interestedStringList);
        builder.append(StringUtils.join(interestedStringList, ";"));

        builder.append(getAdminMD5String()).append(";");

        // The trimmed text is passed to HashingUtil.encodeMD5, whose result is the compare hash
        // code.
        return HashingUtil.encodeMD5(builder.toString().trim());
    }

    public List<TnGeoXStreetRecord> getxStreetRecords() {
        return xStreetRecords;
    }

    public void setxStreetRecords(List<TnGeoXStreetRecord> xStreetRecords) {
        this.xStreetRecords = xStreetRecords;
    }

    /**
     * Sums the lengths of all door ranges; an empty list gives 0.
     */
    public double getLength() {
        double length = 0;
        for (TGDBDoorRange doorRange : doorRangeList) {
            length += doorRange.getLength();
        }
        return length;
    }

    /**
     * Stops at the first range that reports a valid door; an empty list gives false.
     */
    public boolean hasValidDoor() {
        for (TGDBDoorRange range : doorRangeList) {
            if (range.hasValidDoor()) {
                return true;
            }
        }
        return false;
    }

    /**
     * False for both a null list and an empty list.
     */
    public boolean hasAddressPoint() {
        return CollectionUtils.isNotEmpty(addressPointList);
    }

    public String getLineString() {
        return lineString;
    }

    public void setLineString(String lineString) {
        this.lineString = lineString;
    }

}
