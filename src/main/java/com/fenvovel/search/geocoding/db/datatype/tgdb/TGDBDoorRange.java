/*
 * Represents a house-number range along a road shape: door range units that hold left and right
 * segments, plus the shape points of the line. Ordering uses the concatenated unit strings, while
 * toMD5String builds a key from the units and the sorted point keys. The df value chooses which
 * end of the shape counts as the start, and getLength uses those two endpoints to compute and
 * cache a distance.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.search.geocoding.db.utils.ObjectComparator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TGDBDoorRange
        implements Comparable<TGDBDoorRange>, IMD5String {
    private List<TGDBDoorRangeUnit> doorRangeUnits;
    private List<TGDBPoint> shapePoints;
    /**
     * Not used by equals or hashCode, so ranges that differ only in this id count as equal.
     */
    private BigDecimal uniDBiD = BigDecimal.ZERO;
    /**
     * Double.MIN_VALUE means no length has been computed yet, and getLength replaces it on its
     * first successful call.
     */
    private double length = Double.MIN_VALUE;
    private String rt = "";
    private String srt = "";
    private int df = 0;

    public TGDBDoorRange() {
        doorRangeUnits = new ArrayList();
        shapePoints = new ArrayList();
    }

    /**
     * Joins the units in their stored order with no separator, and compareTo relies on this
     * string.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Iterator iterator = doorRangeUnits.iterator(); iterator.hasNext(); ) {
            TGDBDoorRangeUnit unit = (TGDBDoorRangeUnit) iterator.next();
            builder.append(unit.toString());
        }

        return builder.toString();
    }

    public List<TGDBDoorRangeUnit> getDoorRangeUnits() {
        // Passes the units through ObjectComparator.sortRangeUnit before returning them, so
        // callers, including toMD5String, see the order that helper produces.
        return ObjectComparator.sortRangeUnit(doorRangeUnits);
    }

    public void setDoorRangeUnits(List<TGDBDoorRangeUnit> list) {
        doorRangeUnits = list;
    }

    public List<TGDBPoint> getShapePoints() {
        return shapePoints;
    }

    public void setShapePoints(List<TGDBPoint> list) {
        shapePoints = list;
    }

    public String getRT() {
        return rt;
    }

    public void setRT(String rt) {
        this.rt = rt;
    }

    public String getRST() {
        return srt;
    }

    public void setRST(String srt) {
        this.srt = srt;
    }

    public int getTF() {
        return df;
    }

    public void setTF(int df) {
        this.df = df;
    }

    /**
     * Orders ranges by their toString text, so two ranges whose units print the same compare as 0
     * even when equals says they differ.
     */
    @Override
    public int compareTo(TGDBDoorRange range) {
        return toString().compareTo(range.toString());
    }

    /**
     * Builds each unit key followed by ";", then the shape point keys joined by ",".
     */
    @Override
    public String toMD5String() {
        StringBuilder builder = new StringBuilder();
        for (Iterator iterator = getDoorRangeUnits().iterator(); iterator.hasNext(); ) {
            TGDBDoorRangeUnit unit = (TGDBDoorRangeUnit) iterator.next();
            builder.append(unit.toMD5String()).append(";");
        }

        List list = new ArrayList();
        for (Iterator iterator = shapePoints.iterator(); iterator.hasNext(); ) {
            TGDBPoint point = (TGDBPoint) iterator.next();
            list.add(point.toMD5String());
        }

        // Sorts the point keys, so the same set of points gives the same key whatever order the
        // points were stored in.
        Collections.sort(list);
        builder.append(StringUtils.join(list, ","));
        return builder.toString();
    }

    /**
     * Covers df, the units, rt, the shape points and srt, but not uniDBiD or the cached length.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TGDBDoorRange other = (TGDBDoorRange) obj;
        if (df != other.df) {
            return false;
        }
        if (doorRangeUnits != null ? !doorRangeUnits.equals(other.doorRangeUnits) : other.doorRangeUnits != null) {
            return false;
        }
        if (rt != null ? !rt.equals(other.rt) : other.rt != null) {
            return false;
        }
        if (shapePoints != null ? !shapePoints.equals(other.shapePoints) : other.shapePoints != null) {
            return false;
        }
        return srt == null ? other.srt == null : srt.equals(other.srt);
    }

    @Override
    public int hashCode() {
        int hash = doorRangeUnits != null ? doorRangeUnits.hashCode() : 0;
        hash = 31 * hash + (shapePoints != null ? shapePoints.hashCode() : 0);
        hash = 31 * hash + (rt != null ? rt.hashCode() : 0);
        hash = 31 * hash + (srt != null ? srt.hashCode() : 0);
        hash = 31 * hash + df;
        return hash;
    }

    public BigDecimal getUniDBiD() {
        return uniDBiD;
    }

    public void setUniDBiD(BigDecimal uniDBiD) {
        this.uniDBiD = uniDBiD;
    }

    /**
     * When df is 2 the last shape point counts as the start, and for any other value the first one
     * does; this method and getEndShapePoint throw when shapePoints is empty.
     */
    public TGDBPoint getStartShapePoint() {
        return df == 2 ? shapePoints.get(shapePoints.size() - 1) : shapePoints.get(0);
    }

    public TGDBPoint getEndShapePoint() {
        return df == 2 ? shapePoints.get(0) : shapePoints.get(shapePoints.size() - 1);
    }

    /**
     * Measures only the distance between the start and end points, not the path through the points
     * in between.
     */
    public double getLength() {
        // Double.MIN_VALUE marks a length that has not been computed yet
        if (Double.compare(length, Double.MIN_VALUE) == 0) {
            // With fewer than two points it returns 0 and leaves the sentinel in place, so a later
            // call computes again once points are added.
            if (shapePoints.size() < 2) {
                return 0.0D;
            }
            length = GisHelper.distance(getStartShapePoint().getPoint(), getEndShapePoint().getPoint());
        }
        // The cached value stays as computed, but anything under 0.1 or over 1000000 is reported
        // as 0; for example, a shape whose first and last points coincide gives distance 0 and so
        // returns 0.
        if (length < 0.1D || length > 1000000D) {
            return 0.0D;
        } else {
            return length;
        }
    }

    /**
     * Returns true as soon as any segment of any unit reports a valid door; a null or empty unit
     * list, or units without segments, give false.
     */
    public boolean hasValidDoor() {
        if (CollectionUtils.isEmpty(doorRangeUnits)) {
            return false;
        }
        Iterator iterator = doorRangeUnits.iterator();
        while (iterator.hasNext()) {
            TGDBDoorRangeUnit unit = (TGDBDoorRangeUnit) iterator.next();
            if (CollectionUtils.isNotEmpty(unit.getSegments())) {
                Iterator segmentIterator = unit.getSegments().iterator();
                while (segmentIterator.hasNext()) {
                    TGDBDoorRangeSegment segment = (TGDBDoorRangeSegment) segmentIterator.next();
                    if (segment.hasValidDoor()) {
                        return true;
                    }
                }

            }
        }
        return false;
    }
}
