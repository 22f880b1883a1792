/*
 * Builds the SQL that selects one country's address rows from a schema and supplies the retriever
 * that turns those rows into objects, by overriding the statement() and getRetriever() hooks of
 * TnGeoObjectReader. The constructors pick at most one filter: a state name, a list of row ids, or
 * none, which reads the whole table. The table mode chooses between the full and the incremental
 * table, and the same mode is handed to the retriever.
 */
package com.fenvovel.search.geocoding.db.api.reader;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoAddressRetriever;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * this reader is used to read the address objects from DB
 */
public class TnGeoAddressReader extends TnGeoObjectReader
{

    public static final String ADDR_COMPACT = "addr_compact";
    public static final String ADDR_COMPACT_INC = "addr_compact_incremental";

    /**
     * Empty by default, which statement() treats as no state filter.
     */
    private String state = "";

    private List<BigDecimal> ids = new ArrayList<>();

    public TnGeoAddressReader(String givenStatement, Connection conn)
    {
        super(givenStatement, conn);
    }

    public TnGeoAddressReader(String schema, TnGeoCountry country, Connection conn)
    {
        super(schema, country, conn);
    }

    public TnGeoAddressReader(String schema, TnGeoCountry country, Connection conn, TnGeoAddressTableMode tableMode)
    {
        super(schema, country, conn, tableMode);
    }

    public TnGeoAddressReader(String schema, TnGeoCountry country, Connection conn, TnGeoAddressTableMode tableMode, List<BigDecimal> ids)
    {
        super(schema, country, conn, tableMode);
        // Replaces the default empty list; passing null or an empty list means statement() applies
        // no id filter.
        this.ids = ids;
    }

    public TnGeoAddressReader(String schema, TnGeoCountry country, Connection conn, String state)
    {
        super(schema, country, conn);
        this.state = state;
    }

    public TnGeoAddressReader(String schema, TnGeoCountry country, Connection conn, String state,
            TnGeoAddressTableMode tableMode)
    {
        super(schema, country, conn, tableMode);
        this.state = state;
    }

    @Override
    protected String statement()
    {
        // Table suffix: "addr_compact", or "addr_compact_incremental" in incremental mode, so a
        // country whose getIso3Name is USA reads schema.USA_addr_compact_incremental.
        String tableMode = ADDR_COMPACT;
        if (TnGeoAddressTableMode.INCREMENTAL.equals(super.tableMode))
        {
            tableMode = ADDR_COMPACT_INC;
        }
        // A state that is only whitespace counts as absent, and the state check runs before the id
        // check.
        if (StringUtils.isNotBlank(state))
        {
            // The state is matched against the display code of admin level L2 through the
            // exist(...) condition.
            String levelCode = TnGeoAdminLevel.L2.getDisplayLevel();
            // single quotes are doubled so the state stays inside the SQL literal
            return "select * from " + schema + "." + country.getIso3Name() + "_" + tableMode + " where exist (" + levelCode + ", '"
                    + StringUtils.replace(state, "'", "''") + "')";
        }
        else if (CollectionUtils.isNotEmpty(ids))
        {
            // Reached only with a non-empty list, so the IN list is never empty; ids 5 and 7 give
            // "where id in (5,7)".
            return "select * from " + schema + "." + country.getIso3Name() + "_" + tableMode + " where id in ("
                    + StringUtils.join(ids, ",") + ")";
        }
        // No state and no ids: every row of the table is selected.
        return "select * from " + schema + "." + country.getIso3Name() + "_" + tableMode;
    }

    @Override
    protected ITnGeoObjRetriever getRetriever()
    {
        return new TnGeoAddressRetriever(super.tableMode);
    }
}
