/*
 * Holds one TGDB address point: a door point unit giving the door and side, display and navigation
 * coordinates, a way id, and a header whose head id serves as the point's id. toMD5String builds a
 * semicolon-separated fingerprint for change detection. equals compares all stored fields.
 * hashCode uses only the id, way and door, so objects that are equal always hash alike.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoDataHeader;

import java.math.BigDecimal;

import org.apache.commons.lang.ObjectUtils;

// A door number at a coordinate, on one side of the UniDB way it belongs to
public class TGDBAddressPoint implements IMD5String {
    private TnGeoDataHeader header;
    private TGDBDoorPointUnit pointUnit;
    private GeoCode displayPoint;
    private GeoCode navPoint;
    private BigDecimal wayId;
    // Korea only: the point carries an old (lot based) address
    private boolean isOld = false;

    public TnGeoDataHeader getHeader() {
        return header;
    }

    public void setHeader(TnGeoDataHeader header) {
        this.header = header;
    }

    public TGDBDoorPointUnit getPointUnit() {
        return pointUnit;
    }

    public void setPointUnit(TGDBDoorPointUnit pointUnit) {
        this.pointUnit = pointUnit;
    }

    /**
     * This delegates to pointUnit, which must be set first.
     */
    public TGDBSide getSide() {
        return pointUnit.getSide();
    }

    public GeoCode getDisplayPoint() {
        return displayPoint;
    }

    public void setDisplayPoint(GeoCode displayPoint) {
        this.displayPoint = displayPoint;
    }

    public GeoCode getNavPoint() {
        return navPoint;
    }

    public void setNavPoint(GeoCode navPoint) {
        this.navPoint = navPoint;
    }

    public BigDecimal getWayId() {
        return wayId;
    }

    public void setWayId(BigDecimal wayId) {
        this.wayId = wayId;
    }

    public boolean getIsOld() {
        return isOld;
    }

    public void setIsOld(boolean isOld) {
        this.isOld = isOld;
    }

    /**
     * Without a header the id is null, and StringBuilder then writes "null" into the MD5 string.
     */
    private BigDecimal getId() {
        return header == null ? null : header.getHeadId();
    }

    private static String geoHash(GeoCode point) {
        // A missing point becomes an empty string, so its field still appears in the fingerprint,
        // just empty.
        return point == null ? "" : GisHelper.getGeoHash(point, 7);
    }

    @Override
    public String toMD5String() {
        StringBuilder builder = new StringBuilder();
        builder.append(getId()).append(";").append(wayId).append(";");
        builder.append(pointUnit.getSide().toValue()).append(";").append(pointUnit.toMD5String()).append(";");
        builder.append(geoHash(displayPoint)).append(";").append(geoHash(navPoint)).append(";");
        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TGDBAddressPoint other = (TGDBAddressPoint) obj;
        // TGDBDoorPointUnit.equals ignores the door, so compare it apart
        return isOld == other.isOld && ObjectUtils.equals(getId(), other.getId()) && ObjectUtils.equals(wayId, other.wayId)
                && ObjectUtils.equals(pointUnit, other.pointUnit)
                && (pointUnit == null || ObjectUtils.equals(pointUnit.getDoor(), other.pointUnit.getDoor()))
                && ObjectUtils.equals(displayPoint, other.displayPoint) && ObjectUtils.equals(navPoint, other.navPoint);
    }

    @Override
    public int hashCode() {
        int hash = ObjectUtils.hashCode(getId());
        hash = 31 * hash + ObjectUtils.hashCode(wayId);
        // Points on the same way with the same door but different coordinates share a hash and are
        // then separated by equals.
        hash = 31 * hash + (pointUnit != null ? ObjectUtils.hashCode(pointUnit.getDoor()) : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "TGDBAddressPoint{id=" + getId() + ", wayId=" + wayId + ", pointUnit=" + pointUnit
                + ", displayPoint=" + displayPoint + ", navPoint=" + navPoint + ", isOld=" + isOld + '}';
    }
}
