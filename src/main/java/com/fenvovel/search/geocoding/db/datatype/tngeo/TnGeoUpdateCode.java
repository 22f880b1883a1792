/*
 * Enumerates update codes grouped by the part of a record they concern: door ranges, address
 * points, street names, cross streets, shape points, each admin level, admin centers and postal
 * codes. Most groups have added, deleted and modified or changed variants, and the generic ADDED,
 * DELETED and UNKNOWN close the list. parse maps text back to a constant by its name.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import org.apache.commons.lang.StringUtils;

public enum TnGeoUpdateCode
{
    /**
     * DoorRange update
     */
    DOOR_RANGE_ADDED,
    DOOR_RANGE_DELETED,
    DOOR_RANGE_MODIFIED,

    /**
     * DoorRangeUnit update
     */
    DOOR_RANGE_UNIT_ADDED,
    DOOR_RANGE_UNIT_DELETED,
    DOOR_RANGE_UNIT_NAME_TYPE_MODIFIED,
    DOOR_RANGE_UNIT_TYPE_MODIFIED,
    DOOR_RANGE_UNIT_LANG_MODIFIED,

    /**
     * AddressRangeSegment UPDATE
     */
    DOOR_RANGE_SEGMENT_DELETED,
    DOOR_RANGE_SEGMENT_ADDED,
    DOOR_RANGE_SEGMENT_SIDE_CHANGED,
    DOOR_RANGE_SEGMENT_PARITY_CHANGED,

    /**
     * AddressPoint update
     */
    ADDRESS_POINT_ADDED,
    ADDRESS_POINT_DELETED,
    ADDRESS_POINT_MODIFIED,
    ADDRESS_POINT_WAY_ID_MODIFIED,
    ADDRESS_POINT_DISPLAY_LATLON_CHANGED,
    ADDRESS_POINT_NAV_LATLON_CHANGED,
    ADDRESS_POINT_LANG_CHANGED,
    ADDRESS_POINT_DOOR_CHANGED,

    /**
     * StreetName OfficialName update
     */
    STREET_NAME_ON_ADDED,
    STREET_NAME_ON_DELETED,
    STREET_NAME_ON_MODIFIED,

    /**
     * StreetName AlternativeName update
     */
    STREET_NAME_AN_ADDED,
    STREET_NAME_AN_DELETED,
    STREET_NAME_AN_MODIFIED,

    /**
     * CrossStreet update
     */
    CROSS_STREET_ADDED,
    CROSS_STREET_DELETED,
    CROSS_STREET_MODIFIED,

    /**
     * Codes for cross-street points are kept separate from the codes for the cross-street record
     * itself.
     */
    CROSS_STREET_POINT_CHANGED,

    CROSS_STREET_POINT_ADDED,
    CROSS_STREET_POINT_DELETED,

    /**
     * ShapePoint update
     */
    SHAPE_POINT_ADDED,
    SHAPE_POINT_DELETED,
    SHAPE_POINT_CHANGED,

    /**
     * CountryName/OfficialName update
     */
    COUNTRY_ON_ADDED,
    COUNTRY_ON_DELETED,
    COUNTRY_ON_MODIFIED,
    /**
     * Each admin level also has LEVEL_MODIFIED and VENDOR_KEY_MODIFIED codes next to its name
     * codes. Some of them, such as the city ones, are declared inside another level's group.
     */
    COUNTRY_LEVEL_MODIFIED,
    COUNTRY_VENDOR_KEY_MODIFIED,

    /**
     * CountryName/AlternativeName update
     */
    COUNTRY_AN_ADDED,
    COUNTRY_AN_DELETED,
    COUNTRY_AN_MODIFIED,

    /**
     * StateName/OfficialName update
     */
    STATE_ON_ADDED,
    STATE_ON_DELETED,
    STATE_LEVEL_MODIFIED,
    STATE_VENDOR_KEY_MODIFIED,
    STATE_ON_MODIFIED,

    /**
     * StateName/AlternativeName update
     */
    STATE_AN_ADDED,
    STATE_AN_DELETED,
    STATE_AN_MODIFIED,

    /**
     * CountyName/OfficialName update
     */
    COUNTY_ON_ADDED,
    COUNTY_LEVEL_MODIFIED,
    COUNTY_VENDOR_KEY_MODIFIED,
    COUNTY_ON_DELETED,
    COUNTY_ON_MODIFIED,

    /**
     * CountyName/AlternativeName update
     */
    COUNTY_AN_ADDED,
    CITY_LEVEL_MODIFIED,
    CITY_VENDOR_KEY_MODIFIED,
    COUNTY_AN_DELETED,
    COUNTY_AN_MODIFIED,

    /**
     * CityName/OfficialName update
     */
    CITY_ON_ADDED,
    CITY_ON_DELETED,
    CITY_ON_MODIFIED,

    /**
     * CityName/AlternativeName update
     */
    CITY_AN_ADDED,
    CITY_AN_DELETED,
    CITY_AN_MODIFIED,

    /**
     * LocalityName/OfficialName update
     */
    LOCALITY_ON_ADDED,
    LOCALITY_ON_DELETED,
    LOCALITY_ON_MODIFIED,

    /**
     * LocalityName/AlternativeName update
     */
    LOCALITY_AN_ADDED,
    LOCALITY_AN_DELETED,
    LOCALITY_AN_MODIFIED,

    LOCALITY_LEVEL_MODIFIED,
    LOCALITY_VENDOR_KEY_MODIFIED,

    /**
     * Sub-locality codes follow the same pattern of official name, alternative name, level and
     * vendor key as the other admin levels.
     */
    SUB_LOCALITY_ON_ADDED,
    SUB_LOCALITY_ON_DELETED,
    SUB_LOCALITY_ON_MODIFIED,
    SUB_LOCALITY_AN_ADDED,
    SUB_LOCALITY_AN_DELETED,
    SUB_LOCALITY_LEVEL_MODIFIED,
    SUB_LOCALITY_VENDOR_KEY_MODIFIED,
    SUB_LOCALITY_AN_MODIFIED,

    /**
     * NeighbourhoodName update
     */
    NEIGHBOURHOOD_ON_ADDED,
    NEIGHBOURHOOD_LEVEL_MODIFIED,
    NEIGHBOURHOOD_VENDOR_KEY_MODIFIED,
    NEIGHBOURHOOD_ON_DELETED,
    NEIGHBOURHOOD_ON_MODIFIED,
    NEIGHBOURHOOD_AN_ADDED,
    NEIGHBOURHOOD_AN_DELETED,
    NEIGHBOURHOOD_AN_MODIFIED,

    /**
     * Admin center OfficialName update
     */
    ADMIN_CENTER_NAME_ON_ADDED,
    ADMIN_CENTER_NAME_ON_MODIFIED,
    ADMIN_CENTER_NAME_ON_DELETED,

    /**
     * Admin center AlternativeName update
     */
    ADMIN_CENTER_NAME_AN_ADDED,
    ADMIN_CENTER_NAME_AN_DELETED,
    ADMIN_CENTER_NAME_AN_MODIFIED,

    /**
     * PostalCode update
     */
    POSTAL_CODE_ADDED,
    POSTAL_CODE_MODIFIED,
    POSTAL_CODE_DELETED,

    /**
     * There are three postal-code families: the plain code, the full code and the full code's
     * lat/lon. Each family has added, modified and deleted variants.
     */
    FULL_POSTAL_CODE_ADDED,
    FULL_POSTAL_CODE_MODIFIED,
    FULL_POSTAL_CODE_DELETED,

    FULL_POSTAL_CODE_LAT_ADDED,
    FULL_POSTAL_CODE_LAT_MODIFIED,
    FULL_POSTAL_CODE_LAT_DELETED,

    ADMIN_CENTER_POPULATION_CHANGED,
    ADMIN_CENTER_LATLON_CHANGED,

    //street name on's not match between AddressPoint's and Street-link's
    ERROR_STATUS_STREET_NAME_DIFFERENT_SIZE,

    // default hint
    ADDED, DELETED, UNKNOWN;

    /**
     * Matches by constant name ignoring case, scanning values() in declaration order. Renaming a
     * constant changes which text parses, but reordering the constants does not.
     */
    public static TnGeoUpdateCode parse(String code)
    {
        for (TnGeoUpdateCode c : TnGeoUpdateCode.values())
        {
            if (StringUtils.equalsIgnoreCase(code, c.name()))
            {
                return c;
            }
        }
        // Null, empty or unmatched text yields UNKNOWN instead of the exception that valueOf would
        // throw.
        return UNKNOWN;
    }
}
