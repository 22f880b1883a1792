/*
 * Builds the SQL that selects one country's admin center rows, limited to a list of admin types,
 * and supplies a retriever for the chosen full or incremental table. statement() asks
 * generateTnGeoAdminTypes for that list, which expands group types such as ALL_CITY into their
 * members and then drops types whose data source is in the inherited unLicensedSource set.
 * licenseFiltrate applies the neighbourhood licence rule again to each returned record, replacing
 * a blocked one with an empty record before the base class filtering runs.
 */
package com.fenvovel.search.geocoding.db.api.v2.reader;

import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoAdminCenterRetriever;
import com.fenvovel.search.policy.datatypes.AddressDataSource;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TnGeoAdminCenterReader extends TnGeoObjectReader
{

    private static final String ADMIN_CENTER_COMPACT = "admin_center_compact";
    private static final String ADMIN_CENTER_COMPACT_INC = "admin_center_compact_incremental";

    /**
     * Null selects every admin type except UNKNOWN; a group type expands into its member types.
     */
    private TnGeoAdminType adminType = null;

    public TnGeoAdminCenterReader(String givenStatement, Connection conn, TnGeoProduct tnGeoProduct, TnGeoCountry country)
    {
        super(givenStatement, conn, tnGeoProduct, country);
    }

    public TnGeoAdminCenterReader(String givenStatement, Connection conn, TnGeoProduct tnGeoProduct,
                                  TnGeoAddressTableMode tableMode, TnGeoCountry country)
    {
        super(givenStatement, conn, tnGeoProduct, tableMode, country);
    }

    public TnGeoAdminCenterReader(String schema, TnGeoCountry country, Connection conn, TnGeoProduct tnGeoProduct)
    {
        super(schema, country, conn, tnGeoProduct);
    }

    public TnGeoAdminCenterReader(String schema, TnGeoCountry country, Connection conn, TnGeoAddressTableMode tableMode, TnGeoProduct tnGeoProduct)
    {
        super(schema, country, conn, tableMode, tnGeoProduct);
    }

    public TnGeoAdminCenterReader(String schema, TnGeoCountry country, Connection conn, TnGeoAdminType adminType, TnGeoProduct tnGeoProduct)
    {
        super(schema, country, conn,tnGeoProduct);
        this.adminType = adminType;
    }

    public TnGeoAdminCenterReader(String schema, TnGeoCountry country, Connection conn, TnGeoAdminType adminType,
            TnGeoAddressTableMode tableMode, TnGeoProduct tnGeoProduct)
    {
        super(schema, country, conn, tableMode, tnGeoProduct);
        this.adminType = adminType;
    }

    @Override
    protected String statement()
    {
        String tableMode = ADMIN_CENTER_COMPACT;
        if (TnGeoAddressTableMode.INCREMENTAL.equals(super.tableMode))
        {
            tableMode = ADMIN_CENTER_COMPACT_INC;
        }

        List<TnGeoAdminType> types = generateTnGeoAdminTypes();
        // Types are quoted with each type's string form, so a list of A and B gives "where type IN
        // ( 'A','B')"; an empty list gives "IN ( '')".
        return "select * from " + schema + "." + country.getIso3Name() + "_"
            + tableMode +" where type IN ( '"+StringUtils.join(types,"','")+"')";
    }

    private List<TnGeoAdminType> generateTnGeoAdminTypes()
    {
        List<TnGeoAdminType> types = new ArrayList<>();
        if (adminType == null)
        {
            // Copied into an ArrayList because the fixed-size list from Arrays.asList would throw
            // UnsupportedOperationException on remove.
            types = new ArrayList<TnGeoAdminType>(Arrays.asList(TnGeoAdminType.values()));
            types.remove(TnGeoAdminType.UNKNOWN);
        }

        else if (TnGeoAdminType.ALL_POSTAL_CODE.equals(adminType))
        {
            // A postal code request also covers the full and full-with-lat postal code variants.
            types.add(TnGeoAdminType.POSTAL_CODE);
            types.add(TnGeoAdminType.FULL_POSTAL_CODE);
            types.add(TnGeoAdminType.FULL_POSTAL_CODE_LAT);
        }
        else if (TnGeoAdminType.ALL_LOCALITY.equals(adminType))
        {
            types.add(TnGeoAdminType.LOCALITY);
            types.add(TnGeoAdminType.SALVAGE_LOCALITY);
        }
        else if (TnGeoAdminType.ALL_CITY.equals(adminType))
        {
            types.add(TnGeoAdminType.CITY);
            types.add(TnGeoAdminType.SALVAGE_CITY);
        }
        else  if (TnGeoAdminType.ALL_STATE.equals(adminType))
        {
            types.add(TnGeoAdminType.STATE);
            types.add(TnGeoAdminType.CAPITAL_AS_STATE);
        }
        else
        {
            // Any other type, including UNKNOWN when passed explicitly, is queried on its own.
            types.add(adminType);
        }
        // Licence removals run after every branch, so they also trim the all-types list; removing
        // a type that is not in the list changes nothing. If FULL_POSTAL_CODE was the only type
        // requested and its source is unlicensed, the list ends up empty.
        if(unLicensedSource.contains(AddressDataSource.HERE_RICH_ZIPCODE))
        {
            types.remove(TnGeoAdminType.FULL_POSTAL_CODE);
        }
        if(unLicensedSource.contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT))
        {
            types.remove(TnGeoAdminType.FULL_POSTAL_CODE_LAT);
        }
        if(unLicensedSource.contains(AddressDataSource.HERE_NEIGHBORHOOD))
        {
            types.remove(TnGeoAdminType.NEIGHBOURHOOD);
        }
        return types;
    }

    @Override
    protected ITnGeoObjRetriever getRetriever()
    {
        return new TnGeoAdminCenterRetriever(super.tableMode);
    }

    @Override
    protected TnGeoObject licenseFiltrate(TnGeoObject tnGeoObject)
    {
        // Only admin center records carry an admin type; any other object goes straight to the
        // base filter.
        if(tnGeoObject instanceof TnGeoAdminCenterRecord)
        {
            if(unLicensedSource.contains(AddressDataSource.HERE_NEIGHBORHOOD) && ((TnGeoAdminCenterRecord) tnGeoObject).getAdminType().equals(TnGeoAdminType.NEIGHBOURHOOD))
            {
                // A blocked neighbourhood record becomes the shared EMPTY_RECORD rather than null,
                // and the base filter is skipped for it.
                return TnGeoAdminCenterRecord.EMPTY_RECORD;
            }
        }
        // All other records pass through the base class licence filtering.
        return super.licenseFiltrate(tnGeoObject);
    }
}
