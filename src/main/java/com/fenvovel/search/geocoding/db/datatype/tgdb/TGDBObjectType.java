package com.fenvovel.search.geocoding.db.datatype.tgdb;

public enum TGDBObjectType {
    WAY,
    RELATIONS,
    NODE,
    ADMIN_CENTER,
    /// Address Point
    ADDRESS_POINT,
    /// The node existed along a road segment.
    SHAPE_POINT,
    /// unknown type.
    UNKNOWN
}
