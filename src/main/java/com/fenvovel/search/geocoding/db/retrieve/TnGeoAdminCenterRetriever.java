/*
 * Turns one row of a PostGIS-backed address query into a TnGeoAdminCenterRecord: names, seven
 * admin levels, postal code, type, population, mask value and center point, plus fields chosen by
 * the table mode. retrieve drives the steps. retrieveAdminBoundary then parses optional boundary
 * arrays through generateAdminBoundary, which hands the parsed segments to generateBoundary to
 * stitch line segments that share endpoints into continuous point chains. The inherited mode field
 * decides which extra columns are read, so the query must select the columns that mode expects.
 */
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateCode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateStatus;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.utils.BigDecimalUtils;
import com.fenvovel.search.geocoding.db.utils.TnGeoDBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.postgis.PGgeometry;
import org.postgis.Point;

public class TnGeoAdminCenterRetriever extends AbstractTnGeoObjRetriever {
    private static Logger logger = Logger.getLogger(TnGeoAdminCenterRetriever.class);

    /**
     * Column names for optional boundary and border data; they are looked up with hasColumn first,
     * so rows from queries that omit them still parse.
     */
    private static final String OUTER_BOUNDARY = "outer_boundary";
    private static final String INNER_BOUNDARY = "inner_boundary";
    private static final String OUTER_BORDOR = "outer_border";
    private static final String INNER_BORDOR = "inner_border";

    public TnGeoAdminCenterRetriever() {
    }

    public TnGeoAdminCenterRetriever(TnGeoAddressTableMode mode) {
        super(mode);
    }

    @Override
    public TnGeoAdminCenterRecord retrieve(ResultSet rs) throws RecordParsingException,
            StumblingException {
        TnGeoAdminCenterRecord record = new TnGeoAdminCenterRecord();
        record.setTngeoId(this.retrieveID(rs));

        // Names whose type is ON become official names; every other type, including a null type,
        // goes to the alternatives.
        List<? extends TGDBAttributeName> nameList = retrieveName("names", rs);
        List<TGDBAttributeName> streetNames = new ArrayList<TGDBAttributeName>();
        List<TGDBAttributeName> streetAltNames = new ArrayList<TGDBAttributeName>();
        for (TGDBAttributeName tgst : nameList) {
            if (TGDBNameType.ON.equals(tgst.getType())) {
                streetNames.add(tgst);
            } else {
                streetAltNames.add(tgst);
            }
        }
        record.setOfficialNames(streetNames);
        record.setAlternativeNames(streetAltNames);

        record.setAdminL1(this.retrieveAdminRecord(TnGeoAdminLevel.L1, rs));
        record.setAdminL2(this.retrieveAdminRecord(TnGeoAdminLevel.L2, rs));
        record.setAdminL3(this.retrieveAdminRecord(TnGeoAdminLevel.L3, rs));
        record.setAdminL4(this.retrieveAdminRecord(TnGeoAdminLevel.L4, rs));
        record.setAdminL5(this.retrieveAdminRecord(TnGeoAdminLevel.L5, rs));
        record.setAdminL6(this.retrieveAdminRecord(TnGeoAdminLevel.L6, rs));
        record.setAdminL7(this.retrieveAdminRecord(TnGeoAdminLevel.L7, rs));
        record.setPostalCode(this.retrievePostalCode(rs));

        // Only SQLException is caught here: it is logged and the record is returned with whatever
        // fields were already set. Integer.parseInt on a null or non-numeric population or
        // mask_value throws NumberFormatException, which propagates to the caller.
        try {
            record.setAdminType(TnGeoAdminType.parse(rs.getString("type")));
            record.setPopulation(Integer.parseInt(rs.getString("population")));
            record.setMaskValue(Integer.parseInt(rs.getString("mask_value")));
            String g = rs.getString("point");
            record.setPoint(new GeoCode(g));

            // UN_COMPACT reads no extra columns. COMPACT reads the comma-separated unidb_ids and
            // the md5 long. INCREMENTAL reads only status.
            if (!TnGeoAddressTableMode.UN_COMPACT.equals(this.mode)) {
                if (TnGeoAddressTableMode.COMPACT.equals(this.mode)) {
                    record.setUniDBIDs(BigDecimalUtils.asBigDecimalSet(rs.getString("unidb_ids"),
                            ","));
                    record.setCompareHashCode(rs.getLong("md5"));

                } else if (TnGeoAddressTableMode.INCREMENTAL.equals(this.mode)) {
                    record.setStatus(TnGeoUpdateStatus.parse(rs.getString("status")));

                }
            }

            // Boundaries are read last, so an SQLException here leaves all earlier fields already
            // set.
            this.retrieveAdminBoundary(rs, record);
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }

        return record;
    }


    /**
     * Reads the update_code SQL array as String[] and parses each entry. Duplicate codes collapse
     * in the set. On SQLException it logs and returns an empty set instead of failing.
     */
    private Set<TnGeoUpdateCode> retrieveUpdateCode14(final ResultSet rs) {
        try {
            String[] updateCode14StrArr = (String[]) rs.getArray("update_code").getArray();
            Set<TnGeoUpdateCode> updateCodes =
                    new HashSet<TnGeoUpdateCode>(updateCode14StrArr.length);
            for (String str : updateCode14StrArr) {
                updateCodes.add(TnGeoUpdateCode.parse(str));
            }
            return updateCodes;
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return Collections.emptySet();
        }
    }

    private void retrieveAdminBoundary(ResultSet rs, TnGeoAdminCenterRecord record)
            throws SQLException {

        // Boundary arrays are handled only when both columns exist. Each non-null array is passed
        // as its text form, and the setter may receive null when that text is empty after the
        // braces are removed.
        if (TnGeoDBUtils.hasColumn(rs, OUTER_BOUNDARY) && TnGeoDBUtils.hasColumn(rs, INNER_BOUNDARY)) {
            if (rs.getArray(OUTER_BOUNDARY) != null) {
                record.setOuterSegments(generateAdminBoundary(rs.getArray(OUTER_BOUNDARY).toString()));
            }
            if (rs.getArray(INNER_BOUNDARY) != null) {
            record.setInnerSegments(generateAdminBoundary(rs.getArray(INNER_BOUNDARY).toString()));
            }
        }

        // Border geometries are set only when both columns exist and the value is non-null with
        // non-empty text. The object is cast straight to PGgeometry.
        if (TnGeoDBUtils.hasColumn(rs, OUTER_BORDOR) && TnGeoDBUtils.hasColumn(rs, INNER_BORDOR)) {
            if (rs.getObject(OUTER_BORDOR)!= null && StringUtils.isNotEmpty(rs.getObject(OUTER_BORDOR).toString())) {
                record.setOuterBorder((PGgeometry) rs.getObject(OUTER_BORDOR));
            }

            if (rs.getObject(INNER_BORDOR)!= null && StringUtils.isNotEmpty(rs.getObject(INNER_BORDOR).toString())) {
                record.setInnerBorder((PGgeometry) rs.getObject(INNER_BORDOR));
            }
        }
    }

    /**
     * Removes every brace from the array text and splits the rest on ':', parsing each piece as
     * one PGgeometry. For example, "{A:B}" becomes the pieces "A" and "B". Empty text yields null
     * rather than an empty list.
     */
    private List<LinkedList<Point>> generateAdminBoundary(String boundaryStr) throws SQLException {
        boundaryStr = boundaryStr.replaceAll("\\{", "").replaceAll("\\}", "");
        if (boundaryStr.length() < 1) {
            return null;
        }
        String[] boundaryStrArr = boundaryStr.split(":");

        List<PGgeometry> geos = new ArrayList<PGgeometry>();
        for (String boundary : boundaryStrArr) {
            PGgeometry geo = new PGgeometry(boundary);
            geos.add(geo);
        }
        return generateBoundary(geos);
    }

    /**
     * Convert the boundary segments retrieved from POSTGIS to a boundary series
     * 
     * @param pgeos
     *            boundary segments retrieved from POSTGIS
     * @return the boundary series
     * */
    public static List<LinkedList<Point>> generateBoundary(List<PGgeometry> pgeos) {
        // Each chain is a LinkedList so points can be added cheaply at either end.
        List<LinkedList<Point>> boundaries = new ArrayList<LinkedList<Point>>();
        for (PGgeometry pgeo : pgeos) {
            LinkedList<Point> findedBoundary = null;
            // The first chain with a matching endpoint wins. The checks run in a fixed order:
            // segment start to chain end, segment end to chain start, segment end to chain end,
            // segment start to chain start. The shared point is added again, so a junction appears
            // twice in a row.
            for (int i = 0; i < boundaries.size(); i++) {
                LinkedList<Point> boundary = boundaries.get(i);
                Point s = pgeo.getGeometry().getFirstPoint();
                Point e = pgeo.getGeometry().getLastPoint();
                if (s.equals(boundary.getLast())) {
                    // positive
                    for (int j = 0; j < pgeo.getGeometry().numPoints(); j++) {
                        boundary.addLast(pgeo.getGeometry().getPoint(j));
                    }
                    findedBoundary = boundary;
                    break;
                } else if (e.equals(boundary.getFirst())) {
                    // positive
                    for (int j = pgeo.getGeometry().numPoints() - 1; j >= 0; j--) {
                        boundary.addFirst(pgeo.getGeometry().getPoint(j));
                    }
                    findedBoundary = boundary;
                    break;
                } else if (e.equals(boundary.getLast())) {
                    // reverse
                    for (int j = pgeo.getGeometry().numPoints() - 1; j >= 0; j--) {
                        boundary.addLast(pgeo.getGeometry().getPoint(j));
                    }
                    findedBoundary = boundary;
                    break;
                } else if (s.equals(boundary.getFirst())) {
                    // reverse
                    for (int j = 0; j < pgeo.getGeometry().numPoints(); j++) {
                        boundary.addFirst(pgeo.getGeometry().getPoint(j));
                    }
                    findedBoundary = boundary;
                    break;
                } else {
                    // not found
                    continue;
                }
            }
            // Extending a chain may make it meet another chain, so one pass joins any chain whose
            // start meets the extended end, or whose end meets the extended start. Joins that
            // would need reversing a chain are not made here. Removal goes through the iterator,
            // and the extended chain is skipped by identity.
            if (findedBoundary != null) {
                for (Iterator<LinkedList<Point>> iterator = boundaries.iterator(); iterator
                        .hasNext();) {
                    LinkedList<Point> boundary = iterator.next();
                    // Example: segments A-B, C-D, B-C. The first two each start a chain, [A,B] and
                    // [C,D]. B-C then extends the first chain to [A,B,B,C], and this loop appends
                    // [C,D], giving [A,B,B,C,C,D] and removing the second chain.
                    if (boundary == findedBoundary) {
                        continue;
                    } else if (boundary.getFirst().equals(findedBoundary.getLast())) {
                        findedBoundary.addAll(boundary);
                        iterator.remove();
                    } else if (boundary.getLast().equals(findedBoundary.getFirst())) {
                        findedBoundary.addAll(0, boundary);
                        iterator.remove();
                    }
                }
            } else {
                // new
                LinkedList<Point> boundary = new LinkedList<Point>();
                for (int j = 0; j < pgeo.getGeometry().numPoints(); j++) {
                    boundary.add(pgeo.getGeometry().getPoint(j));
                }
                boundaries.add(boundary);
            }
        }
        return boundaries;
    }
}
