/*
 * Holds a ramp's start and end ids and points, and decides whether a road sub type counts as a
 * ramp.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TGDBRamp {
    private BigDecimal startID;
    private BigDecimal endID;

    private TGDBPoint startPoint;
    private TGDBPoint endPoint;

    private List<BigDecimal> rampTrackers = new ArrayList<>();


    public TGDBRamp(BigDecimal startID, BigDecimal endID, TGDBPoint startPoint, TGDBPoint endPoint) {
        this.startID = startID;
        this.endID = endID;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }


    public BigDecimal getStartID() {
        return startID;
    }

    public BigDecimal getEndID() {
        return endID;
    }

    public TGDBPoint getStartPoint() {
        return startPoint;
    }

    public TGDBPoint getEndPoint() {
        return endPoint;
    }

    @Override
    public String toString() {
        return "TGDBRamp{" +
                "startID=" + startID +
                ", endID=" + endID +
                ", startPoint=" + startPoint +
                ", endPoint=" + endPoint +
                '}';
    }

    /**
     * Accepts sub types 1, 3 and 5. The String overload below accepts only "5", so the two forms
     * give different answers for 1 and 3.
     */
    public static boolean isRamp(int roadSubType){
        return roadSubType == 1 || roadSubType == 3 || roadSubType == 5;
    }

    /**
     * StringUtils.equals handles null, so a null input returns false instead of throwing.
     */
    public static boolean isRamp(String roadSubType){
        return StringUtils.equals(roadSubType, "5");
    }
}
