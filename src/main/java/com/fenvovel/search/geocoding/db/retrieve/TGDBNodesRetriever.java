/*
 * Shared helpers for retrievers that turn database rows into node objects. The two
 * generateFlatAdminByIDs overloads look up admin relation ids in the relation map held by
 * GlobalMemoryData and turn each one into a TnGeoAdminName, wrapped together in a TGDBFlatAdmins.
 * retrieveGeom parses the row's geom column into a GeoCode. The relation map must be loaded before
 * the overloads run, because ids it lacks are skipped.
 */
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.search.geocoding.db.common.GlobalMemoryData;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBFlatAdmins;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBRelation;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminName;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;
import org.postgis.Geometry;
import org.postgis.PGgeometry;

public abstract class TGDBNodesRetriever extends AbstractTGDBObjRetriever
{
    private static Logger log4j = Logger.getLogger(TGDBNodesRetriever.class);

    /**
     * Builds one admin name per map key and keeps the key's value as its postal-code admin
     * indices. Ids with no relation in memory, or whose relation yields no attribute names, are
     * skipped silently, so the result can be shorter than the input or empty.
     */
    protected TGDBFlatAdmins generateFlatAdminByIDs(Map<BigDecimal, Set<Integer>> flatAdminIds)
    {
        List<TnGeoAdminName> adminNames = new ArrayList<TnGeoAdminName>();

        for (Map.Entry<BigDecimal, Set<Integer>> entry : flatAdminIds.entrySet())
        {
            TnGeoAdminName name = new TnGeoAdminName();
            TGDBRelation relation = GlobalMemoryData.getInstance().getRelationMap().get(entry.getKey());
            if (relation == null)
            {
                continue;
            }
            List<TGDBAttributeName> attributes = toAttributeName(relation);
            if (CollectionUtils.isEmpty(attributes))
            {
                continue;
            }

            name.setLeftNames(attributes);
            name.setLeftId(entry.getKey());
            name.setCode(relation.getAdminCode());
            name.setAdminLevel(relation.getAdminLevel());
            name.setVendorKey(relation.getVendorKey());
            name.setTnGeoLevel(relation.getTnGeoLevel());
            // Only this overload carries the indices; the list overload leaves them unset.
            name.setPcAdminIndices(entry.getValue());
            adminNames.add(name);
        }
        return new TGDBFlatAdmins(adminNames);
    }

    /**
     * Resolves ids the same way as the map overload but without indices. Entries follow the list
     * order, and a duplicate id produces a duplicate entry.
     */
    protected TGDBFlatAdmins generateFlatAdminByIDs(List<BigDecimal> flatAdminIds)
    {
        List<TnGeoAdminName> adminNames = new ArrayList<TnGeoAdminName>();

        for (BigDecimal id : flatAdminIds)
        {
            TnGeoAdminName name = new TnGeoAdminName();
            TGDBRelation relation = GlobalMemoryData.getInstance().getRelationMap().get(id);
            if (relation == null)
            {
                continue;
            }
            List<TGDBAttributeName> attributes = toAttributeName(relation);
            if (CollectionUtils.isEmpty(attributes))
            {
                continue;
            }

            name.setLeftNames(attributes);
            name.setLeftId(id);
            name.setCode(relation.getAdminCode());
            name.setAdminLevel(relation.getAdminLevel());
            name.setVendorKey(relation.getVendorKey());
            name.setTnGeoLevel(relation.getTnGeoLevel());
            adminNames.add(name);
        }
        return new TGDBFlatAdmins(adminNames);
    }

    /**
     * Parses the geom column as PostGIS text. A non-point geometry gives an empty GeoCode rather
     * than an error. An SQLException is logged and also gives the empty GeoCode, so callers cannot
     * tell a failure from a missing point.
     */
    public GeoCode retrieveGeom(ResultSet resultSet)
            throws RecordParsingException
    {
        GeoCode geoCode = new GeoCode();
        try
        {
            PGgeometry pggeom = new PGgeometry(resultSet.getString("geom"));
            Geometry geom = pggeom.getGeometry();
            if (geom.getType() != Geometry.POINT)
            {
                return geoCode;
            }

            // A point geometry must hold exactly one coordinate; anything else is treated as a
            // malformed record.
            if (geom.numPoints() != 1)
            {
                throw new RecordParsingException("Parsing geom field failed.");
            }
            // Y is passed before X, so a point stored as x=13.4, y=52.5 is built as GeoCode(52.5,
            // 13.4).
            geoCode = new GeoCode(geom.getPoint(0).getY(),
                                  geom.getPoint(0).getX());
        } catch (SQLException e)
        {
            log4j.error(e.getMessage(), e);
        }
        return geoCode;
    }
}
