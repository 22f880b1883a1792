/*
 * Drops one table per country listed in a schema, building each table name from the schema, the
 * country's lowercase ISO3 name and a suffix chosen by table mode and data type. The shared
 * TGDBConnector must start before any connection is taken. The main method drops the compact
 * admin-center tables of one fixed schema.
 */
package com.fenvovel.search.geocoding.db.tools;

import com.fenvovel.search.geocoding.db.common.TGDBExecutor;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.exception.DBConnectionException;
import com.fenvovel.search.geocoding.db.lobby.TGDBConnector;
import com.fenvovel.search.geocoding.db.utils.TnGeoDBUtils;

import java.sql.Connection;

import org.apache.commons.lang.StringUtils;

public class TableDeleter
{
    public static void deleteBySchema(String schema, TnGeoAddressTableMode mode, String dataType)
    {
        // If the connector cannot start, the method returns without dropping anything or reporting
        // why.
        if (!TGDBConnector.getInstance().start())
        {
            return;
        }

        // The suffix stays empty for any mode other than COMPACT or INCREMENTAL, so the plain
        // per-country tables are dropped.
        String suffix = "";
        if (TnGeoAddressTableMode.COMPACT.equals(mode))
        {
            // Any dataType other than "address", null included, picks the admin-center suffix.
            if (StringUtils.equalsIgnoreCase(dataType, "address"))
            {
                suffix = "_addr_compact";
            }
            else
            {
                suffix = "_admin_center_compact";
            }
        }
        else if (TnGeoAddressTableMode.INCREMENTAL.equals(mode))
        {
            if (StringUtils.equalsIgnoreCase(dataType, "address"))
            {
                suffix = "_addr_compact_incremental";
            }
            else
            {
                suffix = "_admin_center_compact_incremental";
            }
        }
        try
        {
            Connection connection = TGDBConnector.getInstance().getConnection();
            for (TnGeoCountry country : TnGeoDBUtils.getCountriesFromDB(connection, null, "", schema))
            {
                // For example, schema "s", ISO3 "DEU" and COMPACT address mode give
                // "s.deu_addr_compact".
                String tableName = schema + "." + country.getIso3Name().toLowerCase() + suffix;
                TGDBExecutor.executeUpdate(connection, "DROP TABLE " + tableName);
            }
        }
        catch (DBConnectionException e)
        {
            e.printStackTrace();
        }

    }

    public static void main(String[] args)
    {
        TableDeleter.deleteBySchema("uber_eu_geocoder_15q1_v10", TnGeoAddressTableMode.COMPACT, "admin");
    }
}
