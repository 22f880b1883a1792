/*
 * Maps each address field constant to the lower-case column name of the compact address tables,
 * kept in a private string that the constructor sets once per constant.
 */
package com.fenvovel.search.geocoding.db.api.model;

public enum AddressField
{
    /**
     * *_addr_compact table columns
     */
    ID("id"), DOOR_RANGE("door_range"), ADDRESS_POINTS("address_points"), STREET_NAMES("street_names"), COUNTRY("country"),
    STATE("state"), COUNTY("county"), CITY("city"), LOCALITY("locality"), SUB_LOCALITY("sub_locality"),
    NEIGHBOURHOOD("neighbourhood"), POSTAL_CODE("postal_code"), RICH_POSTAL_CODE("rich_postal_code"),
    RICH_POSTAL_CODE_LAT("rich_postal_code_lat"), INTERSECTED_WAY_IDS("intersected_way_ids"),
    HILBERT_KEY("hilbert_key"), UNIDB_IDS("unidb_ids"), MD5("md5"),STATUS("status"),UPDATE_CODE("update_code");

    /**
     * Column name passed to the constructor, e.g. "door_range" for DOOR_RANGE.
     */
    private String value;

    AddressField(String field)
    {
        this.value = field;
    }
}
