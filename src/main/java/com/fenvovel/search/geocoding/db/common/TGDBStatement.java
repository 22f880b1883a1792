/*
 * Builds PostgreSQL query text for geocoding loads. Each static method concatenates a schema or
 * table name, a country's ISO3 name and hstore tag filters into a SELECT string, logs it at info
 * level and returns it for the caller to run. No state is kept between calls; the DBConfiguration
 * singleton supplies debug way IDs and per-country admin type limits. Country tables are named by
 * prefixing the ISO3 name to a suffix, while center lookups filter the shared admin_centers table
 * by hstore containment.
 */
package com.fenvovel.search.geocoding.db.common;

import com.fenvovel.search.geocoding.db.configuration.DBConfiguration;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TGDBStatement
{
    private static Logger logger = Logger.getLogger(TGDBStatement.class);

    private static final String WAY_TABLE = "ways";
    private static final String RELATIONS_TABLE = "unidb_debug.relations";
    private static final String NODES_TABLE = "nodes";
    private static final String WAY_NODES = "way_nodes";
    
    public static final String SELECT_RELATIONS = "SELECT * FROM unidb_debug.relations WHERE tags -> 'admin_level' in ('L1', 'L2', 'L3', 'L4', 'L5', 'L6', 'L7')";

    /**
     * CITY also matches SALVAGE_CITY rows, POSTAL_CODE matches all three postal code types, and
     * any other type is matched by its string form; for example table "geo", ISO3 "USA", suffix
     * "centers" and LOCALITY give "select * from geo.USA_centers where type = 'LOCALITY'".
     */
    public static final String selectTnGeoAdminCenter(String table, TnGeoCountry country, TnGeoAdminType adminType,
            String suffix)
    {
        String iso3 = country.getIso3Name();
        String selectSQL = "";
        if (TnGeoAdminType.CITY.equals(adminType))
        {
            selectSQL = "select * from " + table
                    + "." + iso3 + "_" + suffix + " where type = 'CITY' or type = 'SALVAGE_CITY'";
        }
        else if (TnGeoAdminType.LOCALITY.equals(adminType))
        {
            selectSQL = "select * from " + table + "." + iso3 + "_"
                    + suffix + " where type = 'LOCALITY'";
        }
        else if (TnGeoAdminType.POSTAL_CODE.equals(adminType))
        {
            selectSQL = "select * from " + table + "." + iso3 + "_"
                    + suffix + " where type = 'POSTAL_CODE' or type = 'FULL_POSTAL_CODE' or type = 'FULL_POSTAL_CODE_LAT'";
        }
        else
        {
            selectSQL = "select * from " + table + "." + iso3 + "_"
                    + suffix + " where type = '" + adminType + "'";
        }
        logger.info(selectSQL);
        return selectSQL;
    }

    /**
     * With debug on and debug way IDs configured, tag and jobID are ignored and the configured IDs
     * are spliced into the IN list as given. Otherwise a row needs a highway tag plus the
     * lowercased tag with a :left or :right suffix mapped to the job ID, so tag "ZIP" and job 7
     * give 'zip:left=>7' or 'zip:right=>7'.
     */
    public static String selectWayByJobID(String schema, String tag, BigDecimal jobID, TnGeoCountry country)
    {
        String table = country.getIso3Name() + "_addr";
        String selectAddressInterpolation = "";
        if (DBConfiguration.getInstance().isDebug() && DBConfiguration.getInstance().getDebugWayIDs() != null)
        {
            selectAddressInterpolation = "select * from " + schema + "." + table + " where id in ( " + DBConfiguration.getInstance()
                    .getDebugWayIDs() + " )";
        }
        else
        {
            selectAddressInterpolation = "select * from " + schema + "." + table + " where exist(tags, 'highway') and (tags @> '"
                    + tag.toLowerCase() + ":" + "left=>" + jobID + "' or tags @> '" + tag.toLowerCase() + ":" + "right=>"
                    + jobID + "')";
        }
        logger.info(selectAddressInterpolation);
        return selectAddressInterpolation;
    }

    public static String selectCityCenter(TnGeoCountry country, String schema)
    {
        String selectCityCenter = "";
        // A null country selects city centers of every country.
        if (null == country)
        {
            selectCityCenter = "SELECT * from " + schema + "." + "admin_centers where "
                    + "tags@>'\"type\"=>\"city_center\"'::hstore";
        }
        else
        {
            
            selectCityCenter = "select * from " + schema + "." + "admin_centers where tags @> '\"type\"=>\"city_center\"'::hstore "
                    + "and tags@> '\"iso\"=>\"" + country.getIso3Name() + "\"'::hstore";
            // A null or empty list of limited types adds no place filter, so all city centers of
            // the country are returned.
            List<TnGeoAdminType> availableTypes = DBConfiguration.getInstance().getLimitedAdminTypes(country);
            if (CollectionUtils.isNotEmpty(availableTypes))
            {
                List<String> typeStrings = new ArrayList<String>();
                for (TnGeoAdminType type : availableTypes)
                    typeStrings.add(" tags @> 'place=>" + type.getValue() + "' ");
                // The parentheses keep the OR of place values as one condition after the earlier
                // AND clauses.
                selectCityCenter+= " and (" + StringUtils.join(typeStrings, " or ") + " )";
            }
        }
        logger.info(selectCityCenter);
        return selectCityCenter;
    }

    /**
     * Works like selectCityCenter for admin_center rows, without any admin type limit.
     */
    public static String selectAdminCenter(TnGeoCountry country, String schema)
    {
        String selectCityCenter = "";
        if (null == country)
        {
            selectCityCenter = "SELECT * from " + schema + "." + "admin_centers where "
                    + "tags@>'\"type\"=>\"admin_center\"'::hstore";
        }
        else
        {
            selectCityCenter = "select * from " + schema + "." + "admin_centers where tags @> '\"type\"=>\"admin_center\"'::hstore "
                    + "and tags@> '\"iso\"=>\"" + country.getIso3Name() + "\"'::hstore";
        }
        logger.info(selectCityCenter);
        return selectCityCenter;
    }

    /**
     * This overload reads the ISO3 name directly, so country must not be null; level picks the
     * pc_admin tag key and countryCode its value, e.g. level "2" and code 5 give 'pc_admin:2=>5'.
     */
    public static String selectPostalCodeCenter(TnGeoCountry country, String schema, String level, BigDecimal countryCode)
    {
        String selectPostalCodeCenter = "select * from " + schema + "." + "admin_centers where tags@>'iso=>" + country.getIso3Name()
                + "' and tags@>'type=>zip_center' and tags @>'pc_admin:" + level + "=>" + countryCode + "' ";
        logger.info(selectPostalCodeCenter);
        return selectPostalCodeCenter;
    }

    /**
     * A null country returns every zip_center row; otherwise only rows whose iso tag equals the
     * country's ISO3 name.
     */
    public static String selectPostalCodeCenter(TnGeoCountry country, String schema)
    {
        String selectPostalCodeCenter = "";
        if (null == country)
        {
            selectPostalCodeCenter = "SELECT * from " + schema + "." + "admin_centers where "
                    + "tags@>'\"type\"=>\"zip_center\"'::hstore";
        }
        else
        {
            selectPostalCodeCenter = "select * from " + schema + "." + "admin_centers where tags @> '\"type\"=>\"zip_center\"'::hstore "
                    + "and tags@> '\"iso\"=>\"" + country.getIso3Name() + "\"'::hstore";
        }
        logger.info(selectPostalCodeCenter);
        return selectPostalCodeCenter;
    }
}
