/*
 * Reads a country's address records from a compact address table as TnGeoObject items. The table
 * suffix is chosen from the table mode and isOld(). statement() can narrow the rows by state
 * names, by a region id at a space-code level, or by a list of ids, and it applies only the first
 * of these that is set, in that order. Each row is turned into an object by a
 * TnGeoAddressRetriever built with the table mode and country. licenseFiltrate clears a record's
 * address points when the HERE address point source is unlicensed, then passes the object to the
 * superclass licenseFiltrate.
 */
package com.fenvovel.search.geocoding.db.api.v2.reader;

import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoAddressRetriever;
import com.fenvovel.search.policy.datatypes.AddressDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TnGeoAddressReader extends TnGeoObjectReader
{

    /**
     * These suffixes are appended directly after the ISO3 name, so the leading underscore is part
     * of the table name.
     */
    public static final String ADDR_COMPACT = "_addr_compact";
    public static final String ADDR_COMPACT_INC = "_addr_compact_incremental";

    /**
     * Used only when isOld() is true; the 2 sits between the ISO3 name and the underscore.
     */
    public static final String OLD_ADDR_COMPACT = "2_addr_compact";
    public static final String OLD_ADDR_COMPACT_INC = "2_addr_compact_incremental";

    /**
     * Matched against the column named by the L2 display level. The list starts empty, and each
     * single-state constructor adds one entry.
     */
    protected List<String> states = new ArrayList<>();

    /**
     * Written into an IN list only when neither the states branch nor the region branch is taken
     * first.
     */
    protected List<BigDecimal> ids = new ArrayList<>();


    public TnGeoAddressReader(String schema, TnGeoCountry country, Connection conn, TnGeoProduct tnGeoProduct)
    {
        super(schema, country, conn, tnGeoProduct);
    }

    public TnGeoAddressReader(String schema, TnGeoCountry country, Connection conn, List<String> states,
                              TnGeoAddressTableMode tableMode, TnGeoProduct tnGeoProduct)
    {
        super(schema, country, conn, tableMode, tnGeoProduct);
        // The caller's list is stored as is, so later changes by the caller show up in the next
        // statement() call.
        this.states = states;
    }

    public TnGeoAddressReader(String givenStatement, Connection conn, TnGeoProduct tnGeoProduct, TnGeoCountry country)
    {
        super(givenStatement, conn, tnGeoProduct, country);
    }

    public TnGeoAddressReader(String givenStatement, Connection conn, TnGeoProduct tnGeoProduct,
                              TnGeoAddressTableMode tableMode, TnGeoCountry country)
    {
        super(givenStatement, conn, tnGeoProduct, tableMode, country);
    }

    public TnGeoAddressReader(String schema, TnGeoCountry country, Connection conn, TnGeoAddressTableMode tableMode,
                              TnGeoProduct tnGeoProduct)
    {
        super(schema, country, conn, tableMode, tnGeoProduct);
    }

    public TnGeoAddressReader(String schema, TnGeoCountry country, Connection conn, TnGeoAddressTableMode tableMode,
                              List<BigDecimal> ids, TnGeoProduct tnGeoProduct)
    {
        super(schema, country, conn, tableMode, tnGeoProduct);
        this.ids = ids;
    }

    /**
     * The list starts empty, so afterwards it holds just this one state.
     */
    public TnGeoAddressReader(String schema, TnGeoCountry country, Connection conn, String state, TnGeoProduct tnGeoProduct)
    {
        super(schema, country, conn, tnGeoProduct);
        this.states.add(state);
    }
    /**
     * The level's lowercase name becomes the column tested by exist, and the region id becomes the
     * value it is tested against.
     */
    public TnGeoAddressReader(String schema, TnGeoCountry country, Connection conn, BigDecimal regionId, TnGeoSpaceCodeLevel spaceCodeLevel,TnGeoAddressTableMode tableMode, TnGeoProduct tnGeoProduct)
    {
        super(schema, country, conn, tableMode,tnGeoProduct);
        this.spaceID = regionId;
        this.spaceCodeLevel=spaceCodeLevel;
    }
    public TnGeoAddressReader(String schema, TnGeoCountry country, Connection conn, List<String> states,TnGeoProduct tnGeoProduct)
    {
        super(schema, country, conn, tnGeoProduct);
        this.states = states;
    }


    public TnGeoAddressReader(String schema, TnGeoCountry country, Connection conn, String state,
                              TnGeoAddressTableMode tableMode, TnGeoProduct tnGeoProduct)
    {
        super(schema, country, conn, tableMode, tnGeoProduct);
        this.states.add(state);
    }

    @Override
    protected String statement()
    {
        // Example: new naming with INCREMENTAL gives the ISO3 name plus _addr_compact_incremental,
        // and old naming gives the ISO3 name plus 2_addr_compact_incremental.
        String tableMode = "";
        if (isOld())
        {
            tableMode = OLD_ADDR_COMPACT;
            if (TnGeoAddressTableMode.INCREMENTAL.equals(super.tableMode))
            {
                tableMode = OLD_ADDR_COMPACT_INC;
            }
        }
        else
        {
            tableMode = ADDR_COMPACT;
            if (TnGeoAddressTableMode.INCREMENTAL.equals(super.tableMode))
            {
                tableMode = ADDR_COMPACT_INC;
            }

        }
        if (CollectionUtils.isNotEmpty(states))
        {
            String levelCode = TnGeoAdminLevel.L2.getDisplayLevel();

            // single quotes are doubled so each state stays inside its SQL literal
            List<String> escapedStates = new ArrayList<>();
            for (String state : states)
            {
                escapedStates.add(StringUtils.replace(state, "'", "''"));
            }
            StringBuilder params = new StringBuilder();
            // Example: the states CA and O'Hare give ARRAY['CA','O''Hare'].
            params.append("ARRAY['").append(StringUtils.join(escapedStates, "','")).append("']");
            return "select * from " + schema + "." + country.getIso3Name() + tableMode + " where exists_any (" + levelCode + ", " + params.toString().trim() + ")";
        }
        else if(spaceID!=BigDecimal.ZERO)
        {
            // The region id is written inside single quotes as a string literal.
            return "select * from " + schema + "." + country.getIso3Name() + tableMode + " where exist(" + spaceCodeLevel.name().toLowerCase() + ", '"+spaceID+"')";
        }
        else if (CollectionUtils.isNotEmpty(ids))
        {
            // Ids are written unquoted in their string form, for example 12 and 34 give where id
            // in (12,34).
            return "select * from " + schema + "." + country.getIso3Name() + tableMode + " where id in ("
                    + StringUtils.join(ids, ",") + ")";
        }
        // When no filter is set, the whole table is selected.
        return "select * from " + schema + "." + country.getIso3Name() + tableMode;
    }

    @Override
    protected ITnGeoObjRetriever getRetriever()
    {
        // Unlike the admin-center retriever, this one receives the country as well as the table
        // mode.
        return new TnGeoAddressRetriever(super.tableMode, country);
    }

    @Override
    protected TnGeoObject licenseFiltrate(TnGeoObject tnGeoObject)
    {
        if(!isOld())
        {
            if (tnGeoObject instanceof TnGeoAddressRecord)
            {
                // The address-point list is cleared in place on the record that is returned. Other
                // object types, and every record when isOld() is true, pass through unchanged
                // here.
                if (unLicensedSource.contains(AddressDataSource.HERE_ADDRESS_POINT))
                {
                    ((TnGeoAddressRecord) tnGeoObject).getAddressPointList().clear();
                }
            }
        }
        return super.licenseFiltrate(tnGeoObject);
    }

    /**
     * Returns false here, which selects the _addr_compact names and turns on the address-point
     * filter. A subclass that returns true switches both.
     */
    protected boolean isOld()
    {
        return false;
    }
}
