/*
 * Holds one way's geocoding data: its primary door range and merged ranges, sorted address points,
 * admin hierarchy, maps of connected way IDs, left and right side codes, and geometry. Setters
 * replace fields wholesale, and setAddressPointList and setPoints also sort what they store.
 * toMD5String builds a semicolon-separated fingerprint from the base object, address points, door
 * range, admins, merged ranges, intersected IDs and side codes, sorting each collection first so
 * the result does not depend on iteration order. The getters for intersected points and merged
 * ranges substitute defaults when the field is null or empty.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.search.geocoding.db.utils.ObjectComparator;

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
 * Its toMD5String output begins with TGDBObject's own fingerprint.
 */
public class TGDBWay extends TGDBObject {
    
    @Deprecated
    private Map<BigDecimal, BigDecimal> leftRightIDsMap = new HashMap<BigDecimal, BigDecimal>();
    
    /**
     * Hierarchical Admin areas all info including current node;
     * it also comes with hierarchical level & hierarchical id;
     */
    private TGDBFlatAdmins flatAdmins;
    
    /**
     * Connected WAY's IDs which are continuous and have the same street names;
     */
    private Map<BigDecimal, Set<BigDecimal>> sameWayIdMap = new HashMap<BigDecimal, Set<BigDecimal>>();
    
    /**
     * Connected WAY's IDs which are continuous;
     */
    private Map<BigDecimal, Set<BigDecimal>> continuousIdMap = new HashMap<BigDecimal, Set<BigDecimal>>();
    
    /**
     * connected WAY's IDs into current node;
     */
    @Deprecated
    private Map<BigDecimal, Set<BigDecimal>> intersectedIdMap = new HashMap<BigDecimal, Set<BigDecimal>>();
    
    /**
     * connected WAY's IDs & nodes into current node;
     */
    private Map<BigDecimal, Set<TGDBPoint>> intersectedPointsMap = new HashMap<BigDecimal, Set<TGDBPoint>>();
    
    /**
     * Obsoleted; whether there is one more name;
     */
    @Deprecated
    private boolean isTwoWaysName = false;
    
    /**
     * Primary door range: getPoints reads its shape points, getMergeDoorRanges falls back to it,
     * and toMD5String always includes it, so it must not be null when those run.
     */
    private TGDBDoorRange doorRange = new TGDBDoorRange();

    /**
     * Not only including the door range, but also including the street names which have
     * different names but with same mn address to the street who has doors;
     */
    private List<TGDBDoorRange> mergeDoorRanges = new ArrayList<TGDBDoorRange>();
    
    /**
     * Only setAddressPointList sorts this list; a list taken through the getter and changed in
     * place keeps whatever order it is given.
     */
    private List<TGDBAddressPoint> addressPointList = new ArrayList<TGDBAddressPoint>();
    
    /**
     * Road sub type of the way; "0" marks a roundabout.
     */
    @Deprecated
    private String rst;
    
    /**
     * Road type of the way.
     */
    @Deprecated
    private String rt;
    
    /**
     * Defaults to an empty string so toMD5String appends nothing for an unset side; a null passed
     * to the setter would print as null instead.
     */
    private String leftPS = "";
    
    private String rightPS = "";
    
    @Deprecated
    private int doTF = 0;
    
    /**
     * Shape points of the way.
     */
    @Deprecated
    private List<TGDBPoint> points = new ArrayList<TGDBPoint>();
    
    /**
     * Only reachable through its accessors; neither toString nor toMD5String reads it, and the
     * same holds for richPS and richPSLat.
     */
    private String lineString = new String();
    
    private List<String> richPS = new ArrayList<String>();
    
    private List<String> richPSLat = new ArrayList<String>();


    public TGDBDoorRange getDoorRange() {
        return doorRange;
    }

    public String getRst() {
        return rst;
    }
    
    public String getRt() {
        return rt;
    }
    
    public int getDoTF() {
        return doTF;
    }
    
    /**
     * Delegates to the primary door range's shape points.
     */
    public List<TGDBPoint> getPoints() {
        return doorRange.getShapePoints();
    }

    public String getLeftPS() {
        return leftPS;
    }

    public String getRightPS() {
        return rightPS;
    }

    public boolean isTwoWaysName() {
        return isTwoWaysName;
    }

    @Deprecated
    public Map<BigDecimal, BigDecimal> getLeftRightIDsMap() {
        return leftRightIDsMap;
    }

    public Map<BigDecimal, Set<BigDecimal>> getContinuousIdMap() {
        return continuousIdMap;
    }

    public void setContinuousIdMap(Map<BigDecimal, Set<BigDecimal>> continuousIdMap) {
        this.continuousIdMap = continuousIdMap;
    }

    public Map<BigDecimal, Set<BigDecimal>> getIntersectedIdMap() {
        return intersectedIdMap;
    }
    
    public void setIntersectedIdMap(Map<BigDecimal, Set<BigDecimal>> intersectedIdMap) {
        this.intersectedIdMap = intersectedIdMap;
    }

    public Map<BigDecimal, Set<BigDecimal>> getSameWayIdMap() {
        return sameWayIdMap;
    }

    public void setSameWayIdMap(Map<BigDecimal, Set<BigDecimal>> sameWayIdMap) {
        this.sameWayIdMap = sameWayIdMap;
    }

    public TGDBFlatAdmins getFlatAdmins() {
        return flatAdmins;
    }

    public List<TGDBAddressPoint> getAddressPointList() {
        return addressPointList;
    }

    public void setLeftRightIDsMap(Map<BigDecimal, BigDecimal> leftRightIDsMap) {
        this.leftRightIDsMap = leftRightIDsMap;
    }

    public void setFlatAdmins(TGDBFlatAdmins flatAdmins) {
        this.flatAdmins = flatAdmins;
    }

    public void setTwoWaysName(boolean isTwoWaysName) {
        this.isTwoWaysName = isTwoWaysName;
    }

    /**
     * Replaces the single primary door range, not a list; mergeDoorRanges is left unchanged.
     */
    public void setDoorRangeList(TGDBDoorRange doorRange) {
        this.doorRange = doorRange;
    }

    public void setAddressPointList(List<TGDBAddressPoint> list) {
        // Stores the result of ObjectComparator.sortAddressPoints, so the field holds address
        // points in that comparator's order.
        this.addressPointList = ObjectComparator.sortAddressPoints(list);
    }

    public void setRst(String rst) {
        this.rst = rst;
    }

    public void setRt(String rt) {
        this.rt = rt;
    }

    public void setLeftPS(String leftPS) {
        this.leftPS = leftPS;
    }

    public void setRightPS(String rightPS) {
        this.rightPS = rightPS;
    }

    public void setDoTF(int doTF) {
        this.doTF = doTF;
    }

    public void setPoints(List<TGDBPoint> points) {
        this.points = points;
        // Sorts in place by TGDBPoint's natural order; because the field now references the
        // caller's list, the caller sees the reordering too, and a null list throws
        // NullPointerException.
        Collections.sort(this.points);
    }
    
    @Override
    public String toString() {
        return "TGDBWay{" +
                "leftRightIDsMap=" + leftRightIDsMap +
                ", flatAdmins=" + flatAdmins +
                ", sameWayIdMap=" + sameWayIdMap +
                ", continuousIdMap=" + continuousIdMap +
                ", intersectedIdMap=" + intersectedIdMap +
                ", isTwoWaysName=" + isTwoWaysName +
                ", doorRange=" + doorRange +
                ", mergeDoorRanges=" + mergeDoorRanges +
                ", addressPointList=" + addressPointList +
                ", rst='" + rst + '\'' +
                ", rt='" + rt + '\'' +
                ", leftPS='" + leftPS + '\'' +
                ", rightPS='" + rightPS + '\'' +
                ", doTF=" + doTF +
                ", points=" + points +
                '}';
    }
    
    @Override
    public String toMD5String() {
        // doorRange and flatAdmins must be non-null here or the calls below throw
        // NullPointerException. Fields left out of this builder, such as sameWayIdMap,
        // continuousIdMap, intersectedPointsMap, rst, rt and the geometry, do not affect the
        // fingerprint.
        StringBuilder msg = new StringBuilder();
        // base
        msg.append(super.toMD5String())
                .append(";");
        
        // address point
        List<String> addresspointStringList = new ArrayList<String>();
        for (TGDBAddressPoint addresspoint : addressPointList) {
            addresspointStringList.add(addresspoint.toMD5String());
        }
        // Sorting the per-point strings makes the fingerprint independent of list order, so points
        // giving "b1" and "a2" always join as "a2,b1".
        Collections.sort(addresspointStringList);
        msg.append(StringUtils.join(addresspointStringList, ","))
                .append(";");
        
        // doorrange
        msg.append(doorRange.toMD5String())
                .append(";");
        
        // flatadmin
        msg.append(flatAdmins.toMD5String())
                .append(";");
        
        // mergerDoorranges
        for (TGDBDoorRange range : ObjectComparator.sortDoorRanges(mergeDoorRanges)) {
            // Merged ranges are written in ObjectComparator.sortDoorRanges order, each followed by
            // its own semicolon, so an empty list adds nothing.
            msg.append(range.toMD5String())
                    .append(";");
        }
        
        //intersectedIdMap
        List<String> intersectedWayList = new ArrayList<String>();
        for (Map.Entry<BigDecimal, Set<BigDecimal>> entry
                : intersectedIdMap.entrySet()) {
            // Each entry becomes key=set text, and sorting these strings removes HashMap iteration
            // order; the sort is by text, not number, so keys 10 and 3 give "10=[...]" before
            // "3=[...]".
            intersectedWayList.add(entry.getKey() + "=" + entry.getValue().toString());
        }
        Collections.sort(intersectedWayList);
        msg.append(StringUtils.join(intersectedWayList, ";"));
        
        // left & right postal
        msg.append(leftPS)
                .append(",")
                .append(rightPS);

        return msg.toString();
    }

    public Map<BigDecimal, Set<TGDBPoint>> getIntersectedPointsMap() {
        // A null field yields a fresh empty map that is not stored, so entries put into it are
        // lost.
        if (intersectedPointsMap == null) {
            return new HashMap<BigDecimal, Set<TGDBPoint>>();
        }
        return intersectedPointsMap;
    }

    public void setIntersectedPointsMap(Map<BigDecimal, Set<TGDBPoint>> intersectedPointsMap) {
        this.intersectedPointsMap = intersectedPointsMap;
    }

    public List<TGDBDoorRange> getMergeDoorRanges() {
        // When the merged list is null or empty, returns a new one-element list holding the
        // primary door range; additions to that list do not reach the field.
        if (CollectionUtils.isEmpty(mergeDoorRanges)) {
            List<TGDBDoorRange> mergeDoorRanges = new ArrayList<TGDBDoorRange>();
            mergeDoorRanges.add(doorRange);
            return mergeDoorRanges;
        }
        return mergeDoorRanges;
    }

    public void setMergeDoorRanges(List<TGDBDoorRange> mergeDoorRanges) {
        this.mergeDoorRanges = mergeDoorRanges;
    }

    public List<String> getRichPS() {
        return richPS;
    }

    public void setRichPS(List<String> richPS) {
        this.richPS = richPS;
    }

    public List<String> getRichPSLat() {
        return richPSLat;
    }

    public void setRichPSLat(List<String> richPSLat) {
        this.richPSLat = richPSLat;
    }

    public String getLineString() {
        return lineString;
    }

    public void setLineString(String lineString) {
        this.lineString = lineString;
    }

    /**
     * Tell if this way is a roundabout
     */
    public boolean isRoundAbout() {
        // StringUtils.equalsIgnoreCase is null-safe, so an unset rst yields false rather than an
        // exception.
        return StringUtils.equalsIgnoreCase(getRst(), "0");
    }
}
