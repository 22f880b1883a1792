/*
 * Pairs a numeric id with a geocode and an optional index that defaults to 0. Equality and hash
 * use only the id, while compareTo orders by toString text, which also includes the point and the
 * index, so two equal points can still compare as nonzero.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;

import java.math.BigDecimal;

public class TGDBPoint implements Comparable<TGDBPoint>, IMD5String{
    private BigDecimal id;
    private GeoCode point;
    private int index;

    public TGDBPoint(BigDecimal id, GeoCode point) {
        this.id = id;
        this.point = point;
    }

    public TGDBPoint(BigDecimal id, GeoCode point, int index) {
        this.id = id;
        this.point = point;
        this.index = index;
    }

    public BigDecimal getId() {
        return id;
    }

    public GeoCode getPoint() {
        return point;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TGDBPoint tgdbPoint = (TGDBPoint) o;

        if (id != null ? !id.equals(tgdbPoint.id) : tgdbPoint.id != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "TGDBPoint{" +
                "id=" + id +
                ", point=" + point +
                ", index=" + index +
                '}';
    }

    @Override
    public int compareTo(TGDBPoint o) {
        return toString().compareTo(o.toString());
    }

    /**
     * Writes the id, then "@", then the point's text; the point must be non-null here or the call
     * throws.
     */
    public String toTnGeoDBString(){
        final StringBuilder sb = new StringBuilder();
        sb.append(id).append("@").append(point.toString());
        return sb.toString();
    }

    /**
     * Emits "id=hash;" using a precision-7 geohash, so points with the same id that fall in the
     * same geohash cell produce the same string.
     */
    @Override
    public String toMD5String() {
        String r = GisHelper.getGeoHash(point, 7);
        return new StringBuilder().append(id).append("=").append(r).append(";").toString();
    }
}
