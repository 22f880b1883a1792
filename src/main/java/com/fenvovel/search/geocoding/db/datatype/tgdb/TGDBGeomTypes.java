/*
 * Enumerates geometry kinds, each carrying a text value identical to its constant name, which
 * getValue returns.
 */
package com.fenvovel.search.geocoding.db.datatype.tgdb;

public enum TGDBGeomTypes {
    LINESTRING("LINESTRING"),
    POLYGON("POLYGON"),
    MULTILINESTRING("MULTILINESTRING"),
    MULTIPOLYGON("MULTIPOLYGON");
    private final String value;

    TGDBGeomTypes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
