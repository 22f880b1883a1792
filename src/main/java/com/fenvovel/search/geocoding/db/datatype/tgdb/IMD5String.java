package com.fenvovel.search.geocoding.db.datatype.tgdb;

// Canonical string of an object, hashed with MD5 for change detection
public interface IMD5String {
    String toMD5String();
}
