/*
 * Reads admin-center rows for one country as TnGeoObject items by supplying the base reader with a
 * query and a row retriever. The table name is the schema, the country's ISO3 name and a suffix
 * chosen by the table mode. When an admin type is set, TGDBStatement builds the query text;
 * otherwise the whole table is selected. Each row is handed to a TnGeoAdminCenterRetriever built
 * with the same table mode.
 */
package com.fenvovel.search.geocoding.db.api.reader;

import com.fenvovel.search.geocoding.db.common.TGDBStatement;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoAdminCenterRetriever;

import java.sql.Connection;

/**
 * this reader is used to read the admin spots from DB
 */
public class TnGeoAdminCenterReader extends TnGeoObjectReader
{

    private static final String ADMIN_CENTER_COMPACT = "admin_center_compact";
    private static final String ADMIN_CENTER_COMPACT_INC = "admin_center_compact_incremental";

    /**
     * Stays null unless an adminType constructor is used, and null means the whole table is
     * selected.
     */
    private TnGeoAdminType adminType = null;

    /**
     * prepareReader runs the given statement as is, so statement() is never used; the retriever
     * still gets the default COMPACT mode.
     */
    public TnGeoAdminCenterReader(String givenStatement, Connection dbConn)
    {
        super(givenStatement, dbConn);
    }

    public TnGeoAdminCenterReader(String schema, TnGeoCountry country, Connection dbConn)
    {
        super(schema, country, dbConn);
    }

    public TnGeoAdminCenterReader(String schema, TnGeoCountry country, Connection dbConn, TnGeoAddressTableMode tableMode)
    {
        super(schema, country, dbConn, tableMode);
    }

    public TnGeoAdminCenterReader(String schema, TnGeoCountry country, Connection dbConn, TnGeoAdminType adminType)
    {
        super(schema, country, dbConn);
        this.adminType = adminType;
    }

    public TnGeoAdminCenterReader(String schema, TnGeoCountry country, Connection dbConn, TnGeoAdminType adminType,
            TnGeoAddressTableMode tableMode)
    {
        super(schema, country, dbConn, tableMode);
        this.adminType = adminType;
    }

    @Override
    protected String statement()
    {
        // Compact is the default, and only INCREMENTAL switches the suffix, so a null mode stays
        // compact. Example: schema geo, ISO3 name ABC and INCREMENTAL give select * from
        // geo.ABC_admin_center_compact_incremental.
        String tableMode = ADMIN_CENTER_COMPACT;
        if (TnGeoAddressTableMode.INCREMENTAL.equals(super.tableMode))
        {
            tableMode = ADMIN_CENTER_COMPACT_INC;
        }
        if (adminType == null)
            return "select * from " + schema + "." + country.getIso3Name() + "_" + tableMode;
        return TGDBStatement.selectTnGeoAdminCenter(schema, country, adminType, tableMode);
    }

    @Override
    protected ITnGeoObjRetriever getRetriever()
    {
        // next() calls this once per row, so each row gets a new retriever.
        return new TnGeoAdminCenterRetriever(super.tableMode);
    }
}
