package com.fenvovel.search.geocoding.db.datatype.tngeo;

public enum TnGeoAddressTableMode {
    
    /**
     * Uncompact mode will deal with one street to one row or item;
     */
    UN_COMPACT,
    
    /**
     * Compact mode will stored one street and door ranges into one row or item;
     */
    COMPACT,
     
    /**
     * Incremental build mode of the address table;
     */
    INCREMENTAL

}
