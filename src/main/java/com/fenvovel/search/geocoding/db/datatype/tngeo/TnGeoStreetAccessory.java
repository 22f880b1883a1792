package com.fenvovel.search.geocoding.db.datatype.tngeo;

/**
 * Prefix direction, Body, Street type, Suffix direction
 */
public enum TnGeoStreetAccessory
{
    PREFIX_DIR, BODY, TYPE, SUFFIX_DIR;
}
