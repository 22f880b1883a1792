/*
 * Admin entity types, each with a string value used for parsing and, in the center record, for its
 * compare hash.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import org.apache.commons.lang.StringUtils;

public enum TnGeoAdminType
{
    ALL_CITY("allCity"),
    CITY("city"),
    SALVAGE_CITY("salvage_city"),
    HAMLET("hamlet"),
    NEIGHBOURHOOD("neighbourhood"),
    COUNTY("county"),
    ALL_LOCALITY("allLocality"), 
    LOCALITY("locality"),
    SUB_LOCALITY("sub_locality"),
    SALVAGE_LOCALITY("salvage_locality"),
    @Deprecated 
    NEIGBOURHOOD("neigbourhood"),
    POSTAL_CODE("postalCode"),
    /**
     * Shares "postalCode" with POSTAL_CODE. parse on that text returns POSTAL_CODE because it is
     * declared first, so this constant is reached only through its name "ALL_POSTAL_CODE".
     */
    ALL_POSTAL_CODE("postalCode"),
    FULL_POSTAL_CODE("fullPostalCode"),
    FULL_POSTAL_CODE_LAT("fullPostalCodeLat"),
    ALL_STATE("allState"),
    STATE("state"),
    CAPITAL_AS_STATE("capitalAsState"),
    COUNTRY("country"),
    UNKNOWN("unknown");

    private String value = "";

    private TnGeoAdminType(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Matches each constant's value or name, ignoring case, in declaration order. Null or
     * unmatched input yields UNKNOWN.
     */
    public static TnGeoAdminType parse(String adminType)
    {
        for (TnGeoAdminType type : TnGeoAdminType.values())
        {
            if (StringUtils.equalsIgnoreCase(type.getValue(), adminType)
                    || StringUtils.equalsIgnoreCase(type.name(), adminType))
            {
                return type;
            }
        }
        return UNKNOWN;
    }
}
