/*
 * Holds an administrative center as a point record: its admin type, population, mask value and
 * GeoCode point, plus outer and inner border data kept as point-chain lists and PostGIS
 * geometries. It overrides two hash hooks of TnGeoObject. generateIdHashCode decides which record
 * this is, and generateCompareHashCode folds that id together with the content fields, so two
 * records with the same id but different content hash apart. The id hash reads the current country
 * from the ProcessTracker singleton, so that country must be set before either hash is computed.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.address.common.utils.HashingUtil;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.tracker.ProcessTracker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.postgis.PGgeometry;
import org.postgis.Point;

public class TnGeoAdminCenterRecord extends TnGeoObject {

    /**
     * Shared instance that carries only the field defaults below.
     */
    public static final TnGeoAdminCenterRecord EMPTY_RECORD = new TnGeoAdminCenterRecord();
    private TnGeoAdminType adminType = TnGeoAdminType.UNKNOWN;
    /**
     * Starts at Integer.MIN_VALUE until a setter assigns it, and that value goes into the compare
     * hash as it is.
     */
    private int population = Integer.MIN_VALUE;

    private int maskValue = Integer.MIN_VALUE;

    private GeoCode point = new GeoCode();

    public TnGeoAdminType getAdminType()
    {
        return adminType;
    }

    public void setAdminType(TnGeoAdminType adminType)
    {
        this.adminType = adminType;
    }

    public int getPopulation()
    {
        return population;
    }

    public void setPopulation(int population)
    {
        this.population = population;
    }

    public int getMaskValue()
    {
        return maskValue;
    }

    public void setMaskValue(int maskValue)
    {
        this.maskValue = maskValue;
    }

    public GeoCode getPoint()
    {
        return point;
    }

    public void setPoint(GeoCode point)
    {
        this.point = point;
    }

    /**
     * Concatenates, in this order, the id hash, mask value, admin type value, population, the
     * point's geohash at precision 7, the admin MD5 string and the postal code, then trims and
     * MD5-hashes the text into a long. The point enters only through GisHelper.getGeoHash, never
     * as raw coordinates.
     */
    @Override
    protected long generateCompareHashCode()
    {
        StringBuilder oStringBuilder = new StringBuilder();

        oStringBuilder.append(generateIdHashCode());
        oStringBuilder.append(this.maskValue);
        oStringBuilder.append(this.adminType.getValue()).append(";").append(this.population).append(";")
                .append(GisHelper.getGeoHash(this.point, 7)).append(";");
        oStringBuilder.append(this.getAdminMD5String()).append(";");
        oStringBuilder.append(this.getPostalCode());
        return HashingUtil.encodeMD5(oStringBuilder.toString().trim());
    }

    @Override
    protected long generateIdHashCode()
    {
        // types outside this list are identified by their first UniDB id
        if (!TnGeoAdminType.POSTAL_CODE.equals(adminType) && !TnGeoAdminType.FULL_POSTAL_CODE.equals(adminType)
                && !TnGeoAdminType.FULL_POSTAL_CODE_LAT.equals(adminType) && !TnGeoAdminType.COUNTY.equals(adminType)
                && !TnGeoAdminType.SALVAGE_CITY.equals(adminType) && !TnGeoAdminType.SALVAGE_LOCALITY.equals(adminType)
                && !TnGeoAdminType.COUNTRY.equals(adminType) && !TnGeoAdminType.CAPITAL_AS_STATE.equals(adminType)
                && !TnGeoAdminType.STATE.equals(adminType))
        {
            // Needs at least one UniDB id, since next() on an empty iterator throws; which id
            // counts as first depends on the collection's iteration order.
            return getUniDBIDs().iterator().next().longValue();
        }

        // Uses the enum constant name, for example "STATE;", not the lower-case value from
        // getValue().
        String sId = adminType + ";";

        // Duplicate official names collapse in the set, and the rest are joined in the set's
        // iteration order; the level ids below are sorted instead.
        Set<String> oAdminNames = new HashSet<String>();
        for (TGDBAttributeName name : officialNames)
        {
            oAdminNames.add(name.getName());
        }
        sId += StringUtils.join(oAdminNames, ";");

        // Each parent's relation id is prefixed with its level, so relation 42 at level 2 becomes
        // "l242".
        Set<String> oNames = new HashSet<String>();

        for (TnGeoAdminRecord record : getAdminL1())
        {
            oNames.add("l1" + record.getRelationID());
        }

        for (TnGeoAdminRecord record : getAdminL2())
        {
            oNames.add("l2" + record.getRelationID());
        }

        for (TnGeoAdminRecord record : getAdminL3())
        {
            oNames.add("l3" + record.getRelationID());
        }

        for (TnGeoAdminRecord record : getAdminL4())
        {
            oNames.add("l4" + record.getRelationID());
        }

        for (TnGeoAdminRecord record : getAdminL5())
        {
            oNames.add("l5" + record.getRelationID());
        }

        // For CHINA, levels 6 and 7 are left out, so two records that differ only in those parents
        // get the same id.
        if (!ProcessTracker.getInstance().getCurrentCountry().equals(TnGeoCountry.CHINA))
        {

            for (TnGeoAdminRecord record : getAdminL6())
            {
                oNames.add("l6" + record.getRelationID());
            }

            for (TnGeoAdminRecord record : getAdminL7())
            {
                oNames.add("l7" + record.getRelationID());
            }
        }

        ArrayList<String> names = new ArrayList<>(oNames);

        // Sorting makes the id independent of the set's order: parents l2 7 and l1 5 always give
        // "...;l15;l27".
        Collections.sort(names);

        sId += ";" + StringUtils.join(names, ";");

        return HashingUtil.encodeMD5(sId.trim());
    }

    protected List<LinkedList<Point>> outerSegments;
    protected List<LinkedList<Point>> innerSegments;
    protected PGgeometry outerBorder;
    protected PGgeometry innerBorder;

    public List<LinkedList<Point>> getOuterSegments()
    {
        return outerSegments;
    }

    public void setOuterSegments(List<LinkedList<Point>> outerSegments)
    {
        this.outerSegments = outerSegments;
    }

    public List<LinkedList<Point>> getInnerSegments()
    {
        return innerSegments;
    }

    public void setInnerSegments(List<LinkedList<Point>> innerSegments)
    {
        this.innerSegments = innerSegments;
    }

    public PGgeometry getOuterBorder()
    {
        return outerBorder;
    }

    public void setOuterBorder(PGgeometry outerBorder)
    {
        this.outerBorder = outerBorder;
    }

    public PGgeometry getInnerBorder()
    {
        return innerBorder;
    }

    public void setInnerBorder(PGgeometry innerBorder)
    {
        this.innerBorder = innerBorder;
    }

}
