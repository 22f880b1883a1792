package com.fenvovel.search.geocoding.db.datatype.tngeo;

/**
 * Regions included in TgDB
 */
public enum TnGeoRegion
{
    NA, EU, SA, MEA, ANZ, CN
}
