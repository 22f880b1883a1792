package com.fenvovel.search.geocoding.db.datatype;

// the data model a localization rule applies to: raw TGDB/UniDB objects or generated TnGeo records
public enum DataType {
    /**
     * Matched by name, ignoring case, against a rule's dataType attribute.
     */
    TGDB, TNGEO
}
